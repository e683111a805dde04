/*
 * Callback that receives the BindResult of a VDI serial number bind.
 */
package com.draronex.appcore.vdi;

public interface IBindVdiResult {
    void onBindVdiResult(BindResult result);
}

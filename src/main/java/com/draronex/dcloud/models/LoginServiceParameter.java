/*
 * Login request parameters: a client ID and a network tag (APP or NORMAL), added to the inherited
 * web-service fields.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class LoginServiceParameter extends PadCloudWebServiceParameter implements Serializable {

    public String ClientID;
    //  网络标记：APP——最小化：系统重启时启动充当服务端，可接收网络指令。NORMAL——普通
    public String NetworkTag;

}

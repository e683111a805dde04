package com.draronex.appcore.ibm;

import com.draronex.appcore.database.IDMMappingModel;

import java.util.List;

/**
 * IDM bindings: fetched from the cloud, kept in the local database, looked up for the running
 * diagnosis package.
 */
public interface IIDM {
    void clear();

    void synIBMDataToDatabase(List<IDMMappingModel> needList);

    void getIBMNetConfigDatas();

    void selectIBMURI(String jsonString);
}

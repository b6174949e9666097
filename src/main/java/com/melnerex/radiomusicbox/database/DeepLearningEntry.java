/*
 * Read-only holder for one code string taken from a deep learning table row.
 */
package com.melnerex.radiomusicbox.database;

public class DeepLearningEntry {
    private String code;

    DeepLearningEntry(long id, String code){
        this.code = code;
    }


    public String getCode() {
        return code;
    }
}

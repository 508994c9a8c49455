/*
 * The marshal layer fills this model by calling decode with each field's index: index 1 sets the
 * list and any other index is ignored.
 */
package com.alibaba.wukong.idl.push.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

/**
 * The notices of one push on the "biz/n" topic.
 */
public final class NoticeListModel implements Marshal {
    @FieldId(1)
    public List<NoticeModel> noticeModels;

    public NoticeListModel() {
    }


    @SuppressWarnings("unchecked")
    @Override
    public void decode(int index, Object value) {
        switch (index) {
        case 1:
            // An unchecked cast: the element types are not checked here, so a wrong element shows
            // up only when it is read.
            noticeModels = (List<NoticeModel>) value;
            break;
        default:
            break;
        }
    }
}

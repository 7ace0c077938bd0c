/*
 * Reply wrapper that adds feature_list, a list of AlarmFeature items, to the common Response
 * fields.
 */
package jp.valnovel.android.hsb.response;

import java.util.List;

import jp.valnovel.android.hsb.dto.AlarmFeature;

public class AlarmFeatureResponse extends Response{

    List<AlarmFeature> feature_list;

    public List<AlarmFeature> getFeature_list() {
        return feature_list;
    }
}

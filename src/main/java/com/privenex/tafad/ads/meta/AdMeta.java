/*
 * Holds the fields of one ad and finds them by AdField.Type, with typed getters that cast the
 * found field to its concrete class.
 */
package com.privenex.tafad.ads.meta;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdMeta {


    /**
     * A copy-on-write list, so a lookup can iterate while another thread adds a field.
     */
    private List<AdField> mAdFields;

    public AdMeta(){
        mAdFields = new CopyOnWriteArrayList<>();
    }

    public void addField(AdField field){
        mAdFields.add(field);
    }

    /**
     * Does a linear search and returns the first field of the type, or null. A second field of the
     * same type is never returned.
     */
    public AdField getField(AdField.Type type){
        Iterator<AdField> iterator = mAdFields.iterator();
        while(iterator.hasNext()){
            AdField field = iterator.next();
            if(field.getType() == type)
                return field;
        }
        return null;
    }
    public boolean hasField(AdField.Type type){
        return getField(type) != null;
    }

    public AdTitleField getTitleField(){
        AdField field = getField(AdField.Type.title);
        // A missing field gives null. The cast throws ClassCastException if the title-typed field
        // is not an AdTitleField, and the other getters behave the same way.
        return field != null?(AdTitleField)field:null;
    }

    public AdDescriptionField getDescriptionField(){
        AdField field = getField(AdField.Type.description);
        return field != null?(AdDescriptionField)field:null;
    }
    public AdCallToActionField getCallToActionField(){
        AdField field = getField(AdField.Type.callToAction);
        return field != null?(AdCallToActionField)field:null;
    }

    public AdIconField getIconField(){
        AdField field = getField(AdField.Type.icon);
        return field != null?(AdIconField)field:null;
    }

    public AdImageField getImageField(){
        AdField field = getField(AdField.Type.image);
        return field != null?(AdImageField)field:null;
    }

}

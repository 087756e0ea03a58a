/*
 * Declares a selectable data source: local and remote item types, string items, own and parent
 * selected index lists, a parent source, and count, query and select methods.
 */
package com.synetix.joywok.image;

import java.util.ArrayList;

public class LocalDataSouce {

    public class LocalDataItem {

    }
    public class RemoteDataItem extends LocalDataItem {

    }

    ArrayList<String> items;
    ArrayList<Integer> selectedItems;

    ArrayList<Integer> parentSelectedItems;
    LocalDataItem parentSource;

    public int getCount() {
        return 0;
    }
    public boolean isSelected(int index) {
        return false;
    }
    public ArrayList<LocalDataItem> selectedItems (){
        return null;
    }
    public void select (int index) {

    }

    public void deSelect (int index) {

    }

}

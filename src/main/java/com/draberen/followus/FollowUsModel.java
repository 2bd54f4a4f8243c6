/*
 * Builds a fixed list of FollowUsItem entries once, at construction. It resolves paired string IDs
 * through the given Context and then serves the entries by index. getCount and getItem read the
 * list without reloading it.
 */
package com.draberen.followus;

import android.content.Context;

import java.util.ArrayList;

public class FollowUsModel {
    
    private Context context;
    private ArrayList<FollowUsItem> items = null;
    
    public FollowUsModel(Context context){
        this.context = context;
        loadItems();
    }
    
    private void loadItems(){
        // The null check makes repeated calls keep the existing list instead of rebuilding it.
        if(items==null){
            // Array order sets list order: weixin at position 0, weibo at 1, website at 2.
            // titleIds[i] and summaryIds[i] must stay aligned. The loop runs over titleIds.length,
            // so a shorter summaryIds would throw ArrayIndexOutOfBoundsException.
            int[] titleIds = {
                StringIds.follow_weixin_title,
                StringIds.follow_weibo_title,
                StringIds.follow_website_title,
                };
            int [] summaryIds = {
                    StringIds.follow_weixin_content,
                    StringIds.follow_weibo_content,
                    StringIds.follow_website_content,
            };
            items = new ArrayList<FollowUsItem>();
            for(int i=0; i<titleIds.length; i++){
                String title = context.getResources().getString(titleIds[i]);
                String content = context.getResources().getString(summaryIds[i]);
                items.add(new FollowUsItem(title, content));
            }
        }
    }
    
    public int getCount(){
        return items.size();
    }
    
    /**
     * Any position outside 0 to size - 1 gets null instead of an exception. With three items, both
     * -1 and 3 return null.
     */
    public FollowUsItem getItem(int position){
        if(position>=0 && position<items.size()){
            return items.get(position);
        }
        else{
            return null;
        }
    }

}

/*
 * Plain holder pairing a title string with a content string. Both fields are public and mutable.
 */
package com.draberen.followus;

public class FollowUsItem {
    
    public String title;
    public String content = null;

    public FollowUsItem(String title, String content){
        this.title = title;
        this.content = content;
    }
    
}

package com.draronex.dcloud.models;

public class UserScoreParameter {
    /** Key of the scored file. */
    public String url;
    public double score;
}

/*
 * Quality levels, each read from its lowercase code in JSON, such as "hd" for HD.
 */
package com.draberix.youtv.models;

import com.google.gson.annotations.SerializedName;

public enum Quality
{
    @SerializedName("ad")
    AD,
    @SerializedName("nq")
    NQ,
    @SerializedName("hq")
    HQ,
    @SerializedName("hd")
    HD
}

/*
 * Gson model of a channel record: name, id read from "_id", display name, URL, logo, stream key
 * and email.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

public class ChannelInfo {


	@SerializedName("name")
	public String name;

	@SerializedName("_id")
	public String id;

	@SerializedName("display_name")
	public String displayName;

	@SerializedName("url")
	public String url;

	@SerializedName("logo")
	public String logo;

	@SerializedName("stream_key")
	public String streamKey;

	@SerializedName("email")
	public String email;

}

/*
 * Carries a command as a plain object: a channel code, a command code, a single string param, a
 * string array, a Parcelable extra and a byte array. It is filled either through the setters or
 * from an Intent whose extras use the KEY_COMMAND* names. Each field maps to exactly one extra
 * key.
 */
package com.sina.push.model;

import android.content.Intent;
import android.os.Parcelable;

import com.sina.push.utils.AppUtils;

public class Command {

	private int channelCode = 0;
	private int cmdCode = 0;
	private String param = null;
	private String[] params = null;
	private Parcelable extra = null;
	private byte[] data = null;

	/**
	 * constant strings used in intent extras.
	 */
	public static final String KEY_COMMAND = "key.command";
	/**
	 * The Intent-reading constructor uses these same keys, so a sender must store each value under
	 * them for it to be picked up.
	 */
	public static final String KEY_COMMAND_PARAMS = "key.command.params";
	public static final String KEY_COMMAND_PARAM = "key.command.param";
	public static final String KEY_COMMAND_CHANNEL = "key.command.channel";
	public static final String KEY_COMMAND_EXTRA = "key.command.extra";
	public static final String KEY_COMMAND_BYTEARRAY = "key.command.byteArray";

	public Command() {
	}

	public Command(Intent intent) {

		// A null intent leaves every field at its default: 0 for the codes, null for the rest.
		if (intent != null) {
			// An absent int extra yields 0, the same as an unset field.
			channelCode = intent.getIntExtra(KEY_COMMAND_CHANNEL, 0);
			cmdCode = intent.getIntExtra(KEY_COMMAND, 0);
			param = intent.getStringExtra(KEY_COMMAND_PARAM);
			params = intent.getStringArrayExtra(KEY_COMMAND_PARAMS);
			extra = intent.getParcelableExtra(KEY_COMMAND_EXTRA);
			data = intent.getByteArrayExtra(KEY_COMMAND_BYTEARRAY);
		}
	}

	public int getChannelCode() {
		return channelCode;
	}

	public void setChannelCode(int channelCode) {
		this.channelCode = channelCode;
	}

	public int getCmdCode() {
		return cmdCode;
	}

	public void setCmdCode(int cmdCode) {
		this.cmdCode = cmdCode;
	}

	/**
	 * Returns the array reference held by this object, so changes made by the caller are visible
	 * here.
	 */
	public String[] getParams() {
		return params;
	}

	public void setParams(String[] params) {
		this.params = params;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public Parcelable getExtra() {
		return extra;
	}

	public void setExtra(Parcelable extra) {
		this.extra = extra;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public String toString() {
		// The output includes the codes, the array params and a non-null extra; param and data are
		// not printed.
		StringBuffer sb = new StringBuffer("Command: [");

		sb.append("channelCode=").append(channelCode).append(", ");
		sb.append("cmdCode=").append(cmdCode).append(", ");

		sb.append("params=").append(AppUtils.arrayToString(params));

		if (extra != null) {
			sb.append(", extra=").append(extra.toString());
		}

		return sb.append("]").toString();
	}

}

package com.brivanix.sdk.broadcast;

/**
 * 热点名称中解析出的信息。
 */
public class SsidInfo {
	/**
	 * SSID类型。
	 * 1=原生格式, 2=编码格式。
	 */
	public int kind;
	/**
	 * 扩展字段。
	 */
	public int port;
	/**
	 * 消息。
	 */
	public String text;
	/**
	 * 组类别。
	 */
	public int osType;
	/**
	 * 热点模式。
	 * 1=GO, 0=其他。
	 */
	public int mode;
	/**
	 * true 如果类型标记为大写。
	 */
	public boolean autoPassword;
	/**
	 * 热点名称。
	 */
	public String directName;
	
	/**
	 * 前缀字符。
	 */
	protected String prefix;
	/**
	 * 名称偏移量。
	 */
	protected int offset;
	/**
	 * true 如果名称未经Base64编码。
	 */
	protected boolean plainName;
	/**
	 * 十六进制代码。
	 */
	public String hexCode;
	/**
	 * 数值代码。
	 */
	public int subnet;
	
}

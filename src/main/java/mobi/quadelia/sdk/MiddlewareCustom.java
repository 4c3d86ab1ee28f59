/*
 * Holds the string ids of the channels the SDK supports.
 */
package mobi.quadelia.sdk;

/**
 * 渠道Id,请添加Sdk支持的渠道Id
 */
public class MiddlewareCustom {
	public static final String QIHOO = "qihoo";// 360
	public static final String JOY7 = "joy7";
	public static final String UC = "uc";
}

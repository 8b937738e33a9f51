// Stand-in for the Baidu Mobile Statistics SDK (com.baidu.mobstat): when logs are sent.
package com.baidu.mobstat;

public enum SendStrategyEnum {
	APP_START
}

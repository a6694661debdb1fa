package com.briroro.recorder;

/**
 * Request and display state of an ad. AdMediator starts in Idle and returns to it on release.
 */
public enum AdState {
     Idle,
     Requesting, //AD请求中
     Filled ,// AD请求成功
     Failed ,// AD请求失败
     Displayed ,// AD显示成功
     Impressed, //显示完毕
     Clicked
}

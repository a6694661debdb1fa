/*
 * A settings fragment that adds nothing to what BaseSettingFragment provides.
 */
package com.briroro.recorder;

public class RtmpSettingsFragment extends BaseSettingFragment {
}

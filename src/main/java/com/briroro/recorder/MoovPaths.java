/*
 * Derives the closing-tag text used in moov cache files and the location of a source file's cache
 * file.
 */
package com.briroro.recorder;

import java.io.File;

/**
 * Moov文件在文本上面是以标签的形式组织起来的,和html类似,结束标签会在头部添加'/',比如:
 * <sample_table></sample_table>
 */

public class MoovPaths {
    public static String toEndTag(String tag){
        return String.format("</%s>",tag);
    }

    /** 根据源文件的路径,获取Moov文件的路径*/
    public static String getMoovPath(String path){
        File src = new File(path);
        // Example: /data/a.mp4 maps to /data/.moov/a.mp4.moov.
        String rootDir = src.getParent()+File.separator+".moov";
        return rootDir+File.separator+src.getName()+".moov";
    }
}

/*
 * Groups a recorded video's file path with its cover path and Base64 cover, with no logic.
 */
package com.obretor.zhwy.http.model;

public class RecordVideoModel {

    public String file_path_video; //视频本地地址

    public String file_path_image; //视频封面的本地地址

    public String imagebase64; //视频封面的base64
}

/*
 * Maps file extensions to upload media types and parses the upload response header. The static
 * block builds the extension table once. getMediaType goes through getExtension and that table,
 * and parseResponse splits the header into the fields of an UpResponse.
 */
package com.selrovel.protocol.upload;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UploadTools {

    private static final Map<String, MediaType> TYPES = new HashMap<String, MediaType>();

    static {
        String[][] byExtension = {{"jpg", "IMAGE_JPG"}, {"jpeg", "IMAGE_JPG"}, {"gif", "IMAGE_GIF"},
                {"png", "IMAGE_PNG"}, {"bmp", "IMAGE_BMP"}, {"webp", "IMAGE_WEBP"}, {"amr", "AUDIO_AMR"},
                {"mp3", "AUDIO_MP3"}, {"wav", "AUDIO_WAV"}, {"mp4", "VIDEO_MP4"}, {"avi", "VIDEO_AVI"},
                {"rmvb", "VIDEO_RMVB"}, {"rm", "VIDEO_RM"}, {"mpg", "VIDEO_MPG"}, {"wmv", "VIDEO_WMV"},
                {"mkv", "VIDEO_MKV"}, {"vob", "VIDEO_VOB"}, {"doc", "OFFICE_DOC"}, {"docx", "OFFICE_DOCX"},
                {"xls", "OFFICE_XLS"}, {"xlsx", "OFFICE_XLSX"}, {"ppt", "OFFICE_PPT"}, {"pptx", "OFFICE_PPTX"},
                {"zip", "NORMAL_ZIP"}, {"pdf", "NORMAL_PDF"}, {"rar", "NORMAL_RAR"}, {"psd", "NORMAL_PSD"},
                {"ai", "NORMAL_AI"}, {"txt", "NORMAL_TXT"}, {"log", "NORMAL_TXT"}};
        // MediaType.valueOf throws while the class loads if a name here has no matching constant.
        // Several extensions share one type, such as jpg and jpeg, or txt and log.
        for (String[] t : byExtension) {
            TYPES.put(t[0], MediaType.valueOf(t[1]));
        }
    }

    /**
     * The extension without the dot, lower case; null when the name has none.
     */
    public static String getExtension(String name) {
        int i = name == null ? -1 : name.lastIndexOf('.');
        // "a.JPG" gives "jpg", while "a." and "a" give null. ".bashrc" gives "bashrc", and a dot
        // in a directory part counts too: "dir.v2/file" gives "v2/file".
        if (i < 0 || i == name.length() - 1) {
            return null;
        }
        return name.substring(i + 1).toLowerCase(Locale.US);
    }

    /**
     * Null for an extension that cannot be uploaded.
     */
    public static MediaType getMediaType(String name) {
        String ext = getExtension(name);
        // The lookup uses the lower-cased extension, so "PHOTO.PNG" maps to the png type.
        return ext == null ? null : TYPES.get(ext);
    }

    /**
     * The "up-resp" header: "taskId;upIdx;upFrag[;url1;url2;hd;mediaId]", empty fields absent.
     */
    public static UpResponse parseResponse(String upResp, byte[] payload) {
        UpResponse response = new UpResponse();
        // The -1 limit keeps trailing empty fields. A null header becomes one empty field, so
        // every field reads as null and upIdx and upFrag fall back to 0. Example: "t9;2;65536;;u2"
        // gives taskId t9, upIdx 2, upFrag 65536, url1 null and url2 "u2".
        String[] f = (upResp == null ? "" : upResp).split(";", -1);
        response.setTaskId(field(f, 0));
        // A non-numeric upIdx or upFrag throws NumberFormatException out of parseResponse.
        response.setUpIdx(field(f, 1) == null ? 0 : Integer.parseInt(field(f, 1)));
        response.setUpFrag(field(f, 2) == null ? 0 : Integer.parseInt(field(f, 2)));
        response.setUrl1(field(f, 3));
        response.setUrl2(field(f, 4));
        response.setHd(field(f, 5));
        response.setMediaId(field(f, 6));
        return response;
    }

    private static String field(String[] fields, int i) {
        // A missing index and an empty string both come back as null.
        return i < fields.length && fields[i].length() > 0 ? fields[i] : null;
    }
}

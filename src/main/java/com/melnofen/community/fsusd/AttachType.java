/*
 * Maps a MIME content type, with an optional file name, to an AttachmentType, and maps each
 * AttachmentType to a drawable id for its icon. DetectAttachType checks the part before the slash,
 * then the part after it. ResourceForAttachType falls back to the text-document icon for any type
 * without its own. The enum builds an ordinal-to-constant table once, in a static block.
 */
package com.melnofen.community.fsusd;

import java.util.HashMap;
import java.util.Map;

public class AttachType {
    public enum AttachmentType {
        NONE, TEXT, HTML, PRESENTATION, ZIP,
        PDF,LINK,AUDIO,VIDEO,SURVEY,IMAGE;
        private static Map map = new HashMap<Integer,AttachmentType>();
        // Fill the map with translation table
        static {
            for (AttachmentType attachType : AttachmentType.values()) {
                map.put(attachType.ordinal(), attachType);
            }
        }
        /**
         * Treats the int as an ordinal, so 0 gives NONE and 10 gives IMAGE; any other int returns
         * null.
         */
        static AttachmentType IntToAttachType(int attachType)
        {
            return (AttachmentType)map.get(attachType);
        }
    }

    /**
     * contentType must not be null, because split is called on it directly; filePathOrName may be
     * null and is read only for octet-stream types. LINK and SURVEY are never returned here.
     */
    static public AttachmentType DetectAttachType(String contentType, String filePathOrName){
        String[] types;
        AttachmentType attachType = AttachmentType.NONE;
        String firstHalf, secondHalf;

        // With no slash, as in "image", the whole string becomes the first half and the second
        // half is empty.
        types = contentType.split("/");
        firstHalf = types.length > 0 ? types[0] : "";
        secondHalf = types.length > 1 ? types[1] : "";

        if (firstHalf.equals("image"))
            attachType = AttachmentType.IMAGE;
        else if (firstHalf.equals("video"))
            attachType = AttachmentType.VIDEO;
        else if (firstHalf.equals("audio"))
            attachType = AttachmentType.AUDIO;
        else if (firstHalf.equals("text"))
        {
            if(secondHalf.equals("html"))
                attachType = AttachmentType.HTML;
            else
                attachType = AttachmentType.TEXT;
        }
        else if (firstHalf.equals("application"))
        {
            // Uses contains, not equals, so "x-tar" and "x-gtar" both give ZIP, and
            // "vnd.ms-powerpoint" gives PRESENTATION below.
            if(secondHalf.equals("zip") || secondHalf.contains("tar"))
                attachType = AttachmentType.ZIP;
            else if (secondHalf.equals("pdf"))
                attachType = AttachmentType.PDF;
            else if (secondHalf.contains("presentation") || secondHalf.contains("powerpoint"))
                attachType = AttachmentType.PRESENTATION;
            else if (secondHalf.contains("octet-stream"))
                if(filePathOrName != null && filePathOrName.endsWith(".rar")) {
                    // endsWith is case-sensitive, so "notes.RAR" stays NONE.
                    attachType = AttachmentType.ZIP;
                }
                else {
                    attachType = AttachmentType.NONE;
                }
            else
                attachType = AttachmentType.NONE;
        }
        return attachType;
    }


    /**
     * IMAGE, TEXT, HTML, SURVEY and NONE keep the default text-document icon.
     */
    static public int ResourceForAttachType(AttachmentType attachType){
        int resource = R.drawable.document_text;
        switch (attachType){
            case PRESENTATION:
                resource = R.drawable.presentation;
                break;
            case ZIP:
                resource = R.drawable.zip;
                break;
            case PDF:
                resource = R.drawable.p_d_f;
                break;
            case VIDEO:
                resource = R.drawable.video;
                break;
            case AUDIO:
                resource = R.drawable.audio;
                break;
            case LINK:
                resource = R.drawable.link;
                break;
            default:
                break;
        }
        return resource;
    }

}

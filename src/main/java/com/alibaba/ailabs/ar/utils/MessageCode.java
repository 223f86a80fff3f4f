/*
 * Integer codes that label model, scene, media, animation, touch-pick and download events, held as
 * constants in one place so senders and receivers agree on them. Every value from 0x01 to 0x30 is
 * used exactly once, so code that switches on them can tell each event apart.
 */
package com.alibaba.ailabs.ar.utils;

public class MessageCode {

    /**
     * Codes start at 0x01, so a zero value matches none of them.
     */
    public static final int MODEL_LOAD_FAILED = 0x01;
    public static final int SWITCH_SCENE = 0x02;
    public static final int CANCEL_SWITCH_SCENE = 0x03;

    public static final int MEDIA_LOADING_BEGIN = 0x04;
    public static final int MEDIA_LOADING_END = 0x05;
    public static final int MEDIA_STATE_ERROR = 0x06;

    //扫描闪烁
    public static final int ANIMATION_STARTUP_END = 0x07;
    //长时间未扫描
    public static final int ANIMATION_NORMAL_END = 0x08;
    public static final int ANIMATION_BORING_END = 0x09;
    //闲置和点击
    public static final int ANIMATION_LOVELY_END = 0x0A;
    public static final int ANIMATION_ANGRY_END = 0x0B;

    public static final int ANIMATION_SHY_WAKE_END = 0x0C;
    /**
     * Pick codes 0x0D to 0x15 run contiguously, but ACTION_PICK_MUSIC_BOX sits apart at 0x29, so a
     * check over that range alone would miss it.
     */
    public static final int ACTION_PICK_CHIN = 0x0D;
    public static final int ACTION_PICK_NOSE = 0x0E;
    public static final int ACTION_PICK_LEFT_EYE = 0x0F;
    public static final int ACTION_PICK_RIGHT_EYEY = 0x10;
    public static final int ACTION_PICK_FORHEAD = 0x11;
    public static final int ACTION_PICK_BOOK = 0x12;
    public static final int ACTION_PICK_LEFT_HAND = 0x13;
    public static final int ACTION_PICK_RIGHT_HAND = 0x14;
    public static final int ACTION_PICK_FACE = 0x15;

    public static final int ANIMATION_WAKE_UP = 0x16;
    public static final int ANIMATION_IDLE_STANDARD = 0x17;
    public static final int ANIMATION_BORING = 0x18;

    /**
     * Scan, read, billboard and music each get a pre, main and post code with consecutive values,
     * for example 0x19, 0x1A and 0x1B for scanning.
     */
    public static final int ANIMATION_PRE_SCAN = 0x19;
    public static final int ANIMATION_SCANING = 0x1A;
    public static final int ANIMATION_POST_SCAN = 0x1B;

    public static final int ANIMATION_PRE_READ = 0x1C;
    public static final int ANIMATION_READING = 0x1D;
    public static final int ANIMATION_POST_READ = 0x1E;

    public static final int ANIMATION_DIZZY = 0x1F;

    public static final int ANIMATION_LISTEN = 0x20;

    public static final int ANIMATION_PRE_BILLBOARD = 0x21;
    public static final int ANIMATION_BILLBOARD = 0x22;
    public static final int ANIMATION_POST_BILLBOARD = 0x23;

    public static final int ANIMATION_PRE_MUSIC = 0x24;
    public static final int ANIMATION_MUSIC = 0x25;
    public static final int ANIMATION_POST_MUSIC = 0x26;
    public static final int ANIMATION_DEMO_WAKE = 0x27;
    public static final int ANIMATION_DEMO_INTRODUCE = 0x28;
    public static final int ACTION_PICK_MUSIC_BOX = 0x29;

    //拍电台放屁动画
    public static final int ANIMATION_FART = 0x2A;
    //晚安
    public static final int ANIMATION_BYEBYE = 0x2B;
    //睡觉
    public static final int ANIMATION_SLEEP = 0x2C;
    //clap 拍手表演 chladni表演动画
    public static final int CHLADNI_CODE = 0x2E;
    //quick response sticker code
    public static final int QUICK_RESPONSE_CODE = 0x2D;

    //book download completed
    public static final int BOOK_DOWNLOAD_COMPLETED = 0x2F;

    /**
     * Highest code in use; 0x2D and 0x2E are declared above in reverse order, so a new code should
     * take 0x31 to keep every value distinct.
     */
    public static final int VIDEO_NAME_CHANGED = 0x30;
}

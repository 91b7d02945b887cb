package com.solvotra.qudou.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solvotra.qudou.network.Api;
import com.solvotra.qudou.network.LoadData;
import com.solvotra.qudou.network.SimpleRequestListener;

import cn.jzvd.JzvdStd;

/**
 * The course player (jzvdStd in the course detail layouts). Each start of playback is reported to
 * the server (Api.SendPlayInfo with course id and zid) once a course id is set. In mp3 mode the
 * cover stays over the video surface, since audio has no picture.
 */
public class CourseVideoPlayer extends JzvdStd {

    /** The cover image; the detail screens load the course image into it. */
    public ImageView thumbImageView;
    private String courseId;
    private String zid;
    private boolean playMp3;
    private LoadData<Void> playData;

    public CourseVideoPlayer(Context context) {
        super(context);
        thumbImageView = posterImageView;
    }

    public CourseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbImageView = posterImageView;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public void setZid(String zid) {
        this.zid = zid;
    }

    public boolean getPlayMp3() {
        return playMp3;
    }

    public void setPlayMp3(boolean playMp3) {
        this.playMp3 = playMp3;
    }

    @Override
    public void startVideo() {
        super.startVideo();
        if (courseId == null) return;
        if (playData == null) {
            Activity activity = activityOf(getContext());
            if (activity == null) return;
            playData = new LoadData<>(Api.SendPlayInfo, activity);
            playData._setOnLoadingListener(new SimpleRequestListener<Void>());
        }
        playData._refreshData(courseId, zid);
    }

    @Override
    public void setAllControlsVisiblity(int topCon, int bottomCon, int startBtn, int loadingPro,
                                        int posterImg, int bottomPro, int retryLayout) {
        super.setAllControlsVisiblity(topCon, bottomCon, startBtn, loadingPro,
                playMp3 ? VISIBLE : posterImg, bottomPro, retryLayout);
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}

package com.beldavia.video.common;

import android.content.Context;

import com.beldavia.app.cfmmckh.common.MyCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the client of the remote video-agent queue service (视频见证排队服务), which can't be
 * had here. It connects to nothing and shows no video: it keeps the queues locally in this process
 * and reports each step to the page through MyCallback (0 logged in, 1 queued at a position,
 * 2 left the queue, 3 the current position, -1 an error).
 */
public class VideoManager {
    private static final Map<Integer, List<String>> QUEUES = new HashMap<>();
    private static VideoManager instance;
    private final MyCallback callback;
    private String user;
    private Integer queueId;

    private VideoManager(MyCallback callback) {
        this.callback = callback;
    }

    public static VideoManager getInstance(Context context, MyCallback callback) {
        if (instance == null) {
            instance = new VideoManager(callback);
        }
        return instance;
    }

    public void loginVideo(String serverIp, int serverPort, String agentName, String hallbuinessNum,
                           String appId, int timeStamp, String signStr, int priority) {
        user = agentName;
        callback.notifyStatus("0", serverIp + ":" + serverPort);
    }

    public void queue(int queueId) {
        if (user == null) {
            callback.errorInfo("未登录视频服务器");
            return;
        }
        if (this.queueId != null) {
            QUEUES.get(this.queueId).remove(user);
        }
        this.queueId = queueId;
        List<String> queue = QUEUES.get(queueId);
        if (queue == null) {
            queue = new ArrayList<>();
            QUEUES.put(queueId, queue);
        }
        queue.add(user);
        callback.notifyStatus("1", String.valueOf(queue.size()));
    }

    public void queueLeave() {
        if (queueId != null) {
            QUEUES.get(queueId).remove(user);
            queueId = null;
            callback.notifyStatus("2", "");
        }
    }

    public void qryQueue() {
        if (queueId == null) {
            callback.errorInfo("未在排队");
            return;
        }
        callback.notifyStatus("3", String.valueOf(QUEUES.get(queueId).indexOf(user) + 1));
    }

    public void anychatRelease() {
        queueLeave();
        user = null;
        instance = null;
    }
}

package com.just.agentwebX5;

/** Stands in for AgentWebX5's DownLoadResultListener: the end of a download that the page started. */
public interface DownLoadResultListener {
    void success(String path);

    void error(String path, String url, String cause, Throwable e);
}

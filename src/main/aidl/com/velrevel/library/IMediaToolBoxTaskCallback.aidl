package com.velrevel.library;

interface IMediaToolBoxTaskCallback {
    void onTaskStateChange(in Bundle bundle);
}

package com.velrevel.library;

import com.velrevel.library.IMediaToolBoxTaskCallback;

interface IMediaToolBoxTask {
    String buyTicket();
    void startJob(in Bundle data, IMediaToolBoxTaskCallback cb);
    void stopCurrentJob(String ticketid);
    void stopCurrentJobNow(String ticketid);
    void registerCallback(String ticketid, IMediaToolBoxTaskCallback cb);
    void unRegisterCallback(String ticketid);
}

/*
 * Wraps an OkHttp response body so that each read of the download stream updates a shared
 * DownloadTask and posts a progress message to a Handler. source() builds the counting source once
 * and caches it, so every consumer reads through the same counter. Progress is sent as a
 * ProgressBean under the "Progress" key and combines the bytes read in this response with bytes
 * already held from an earlier partial download.
 */
package com.brarovex.http.retrofit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brarovex.http.task.DownloadTask;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

class DownloadBody extends ResponseBody {

    private ResponseBody responseBody;
    private BufferedSource bufferedSource;
    private final Handler handler;
    private final DownloadTask task;

    DownloadBody(Handler handler, DownloadTask task, ResponseBody responseBody) {
        this.responseBody = responseBody;
        this.handler = handler;
        this.task = task;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            // Wrapped only once, because a second wrapping would restart the byte count at zero.
            bufferedSource = Okio.buffer(source(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source source(BufferedSource source) {
        return new ForwardingSource(source) {
            long totalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // End of stream returns -1, which must not be added to the running total.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                // 每次读到数据时发送进度
                if (handler != null && task != null && bytesRead != -1) {
                    // 没有总长度则使用内容长度
                    if (task.getLength() == 0) {
                        task.setLength(contentLength());
                    }
                    // Adds the bytes this response has read to the offset it started from, which
                    // is the recorded total minus this body's length. Example: a total of 1000, a
                    // resumed body of 600 and 100 bytes read give 100 + 400 = 500.
                    task.setReadLength(totalBytesRead + (task.getLength() - contentLength()));
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Progress", new ProgressBean(task.getReadLength(),
                            task.getLength()));
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
                return bytesRead;
            }
        };
    }
}

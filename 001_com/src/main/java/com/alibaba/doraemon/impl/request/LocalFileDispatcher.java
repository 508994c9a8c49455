/*
 * Serves a local file in place of the network. It resolves the URL to a file, posts an error if
 * there is no regular file, and otherwise posts a 200 response whose body opens the file only when
 * it is read.
 */
package com.alibaba.doraemon.impl.request;

import android.net.Uri;

import com.alibaba.doraemon.request.RequestInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Answers a request for a local file, by a file:// URL or an absolute path, on the calling thread.
 */
public class LocalFileDispatcher {

    private final InputStreamRequest mRequest;

    private final ResponseDelivery mDelivery;

    public LocalFileDispatcher(InputStreamRequest request, ResponseDelivery delivery) {
        mRequest = request;
        mDelivery = delivery;
    }

    public void run() {
        String url = mRequest.getUrl();
        final File file = new File(url.startsWith("/") ? url : Uri.parse(url).getPath());
        // Missing files and directories both fail here.
        if (!file.isFile()) {
            mDelivery.postError(mRequest, new VolleyError("no such file: " + file));
            return;
        }
        RequestInputStream body = new RequestInputStream() {

            @Override
            protected InputStream open() throws IOException {
                return new FileInputStream(file);
            }
        };
        // Status 200, the file's size as the length, and no headers.
        mDelivery.postResponse(mRequest, VolleyResponse.success(200, body, file.length(), null));
    }
}

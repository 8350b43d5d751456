/*
 * Singleton front end for HTTP requests and resumable file downloads, built on Retrofit and
 * RxJava. Each request runs off the main thread and delivers its result on the main thread. Each
 * request is tracked by a random id in mRequestInfos until its callback finishes or cancelRequest
 * disposes it. Downloads are recorded through DownloadDbHelper, written to disk by writeFile and
 * tracked by task in mDownloadInfos, so pauseDownload can stop a stream and restartDownload can
 * resume it with a byte-range request. Progress flows from DownloadBody through a Handler to the
 * listener.
 */
package com.brarovex.http.retrofit;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarovex.http.HttpService;
import com.brarovex.http.db.DownloadDbHelper;
import com.brarovex.http.exception.FileSizeException;
import com.brarovex.http.task.DownloadTask;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

public class RetrofitService implements HttpService {
    private static final String TAG = "RetrofitService";
    /**
     * Shared instance, built lazily under a class lock in instance().
     */
    private static RetrofitService retrofitService = null;
    /**
     * Base URL for every Retrofit this service builds. It holds either a URL that isValidUrl
     * accepts or the fixed fallback.
     */
    private String mBaseUrl;
    private final DownloadDbHelper mDownloadDbHelper;
    /**
     * Live download subscriptions by task. An entry is added after subscribing and removed on
     * pause, finish, failure or removal.
     */
    private Map<DownloadTask, Disposable> mDownloadInfos = new HashMap<>();
    /**
     * Copy of the stored tasks taken at construction. Later inserts and deletes in the database do
     * not update it.
     */
    private List<DownloadTask> mDownloadTasks;
    /**
     * Live request subscriptions keyed by the id returned to callers. Each request's callbacks
     * remove their own entry.
     */
    private Map<String, Disposable> mRequestInfos = new HashMap<>();


    private RetrofitService(Context context, String baseUrl) {
        mBaseUrl = baseUrl;
        mDownloadDbHelper = new DownloadDbHelper(context);
        mDownloadTasks = new ArrayList<>();
        // Loads all stored download tasks once, so getDownloadTasks can return them without
        // querying.
        mDownloadTasks.addAll(mDownloadDbHelper.queryAllTasks());
    }

    public static RetrofitService instance(Context context) {
        return instance(context, "");
    }

    /**
     * Only the first call creates the instance. Its context and base URL are kept, and later calls
     * return the same object whatever they pass. A URL that isValidUrl rejects is replaced by the
     * fixed fallback, because Retrofit's builder rejects a base URL it cannot parse.
     */
    public static RetrofitService instance(Context context, String baseUrl) {
        if (retrofitService == null) {
            synchronized (RetrofitService.class) {
                // Checked again inside the lock, so two threads that both pass the first check
                // still create only one instance.
                if (retrofitService == null) {
                    // 判断URL是否正确
                    if (!isValidUrl(baseUrl)) {
                        baseUrl = "https://no.base.url/";
                    }
                    retrofitService = new RetrofitService(context, baseUrl);
                }
            }
        }
        return retrofitService;
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        // Uses the same validation as instance(). An invalid URL is replaced rather than rejected,
        // and the new value applies to requests made afterwards.
        if (!isValidUrl(baseUrl)) {
            baseUrl = "https://no.base.url/";
        }
        this.mBaseUrl = baseUrl;
    }

    @Override
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * Starts a fresh download of url into filePath, replacing any stored record for the same pair,
     * and returns the task so callers can pause or remove it. The listener gets onPrepare at once,
     * then on the main thread onProgress and finally onFinish or onFail. Either outcome deletes
     * the task's record.
     */
    @Override
    public DownloadTask downloadFile(String url, String filePath, OnFileDownloadListener fileDownloadListener) {
        // 先删除相同记录
        mDownloadDbHelper.deleteTask(filePath, url);
        final DownloadTask downloadTask = new DownloadTask();
        downloadTask.setFilePath(filePath);
        downloadTask.setUrl(url);
        // 插入到数据库中
        mDownloadDbHelper.insertTask(downloadTask);
        Log.d(TAG, "downloadInfo: " + downloadTask.toString());

        // Created without a Looper argument, so it binds to the calling thread's Looper and
        // progress callbacks run there. This method must therefore be called from a thread that
        // has a Looper, such as the main thread.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ProgressBean progress = (ProgressBean) msg.getData().getSerializable("Progress");
                if (progress != null) {
                    long total = progress.getTotalSize();
                    long current = progress.getCurrentSize();
                    if (fileDownloadListener != null) {
                        // Integer arithmetic on longs: 250 of 1000 bytes gives 25.
                        fileDownloadListener.onProgress((int) (100 * current / total), current, total);
                    }
                }
            }
        };

        fileDownloadListener.onPrepare();
        // The Range header starts at the task's recorded read length, so a task that already holds
        // bytes asks the server only for the rest, for example bytes=400-.
        Observable<DownloadTask> tObservable = RetrofitHelper.createDownloadRetrofit(handler, getBaseUrl(), downloadTask)
                .create(DownloadService.class)
                .download("bytes=" + downloadTask.getReadLength() + "-", url)
                .subscribeOn(Schedulers.io())
                .map(new Function<ResponseBody, DownloadTask>() {
                    @Override
                    public DownloadTask apply(ResponseBody responseBody) throws Exception {
                        // Runs on the io thread. The file write drives the reads that DownloadBody
                        // counts, and an existing file must already match the task's read length
                        // or writeFile throws.
                        writeFile(responseBody.byteStream(), filePath, downloadTask);
                        return downloadTask;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
        // Both success and failure call removeDownload, which disposes the subscription and
        // deletes the database record before the listener is told.
        Disposable disposable = tObservable.subscribe(new Consumer<DownloadTask>() {
            @Override
            public void accept(DownloadTask task) throws Exception {
                Log.d(TAG, "success ! taskid= " + task.getId());
                removeDownload(task);
                fileDownloadListener.onFinish(filePath);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.d(TAG, "error ! taskid= " + downloadTask.getId());
                Log.d(TAG, "accept: " + throwable.getMessage());
                removeDownload(downloadTask);
                fileDownloadListener.onFail(throwable);
            }
        });
        // Registered after subscribing. The callbacks are posted to the main thread, so when this
        // method runs there, the entry exists before either callback can remove it.
        mDownloadInfos.put(downloadTask, disposable);
        return downloadTask;
    }

    /**
     * Resumes a task only if its record exists and it is paused; otherwise nothing happens and the
     * listener is not called. The download restarts from the task's read length, and writeFile
     * appends when the existing file's length matches that length.
     */
    @Override
    public void restartDownload(final DownloadTask downloadTask, final OnFileDownloadListener fileDownloadListener) {
        // 判断其是否在数据库中
        if (mDownloadDbHelper.isExit(downloadTask) && downloadTask.isPause()) {
            // 开始下载
            downloadTask.setPause(false);
            Log.d(TAG, "downloadInfo: " + downloadTask.toString());

            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    ProgressBean progress = (ProgressBean) msg.getData().getSerializable("Progress");
                    if (progress != null) {
                        long total = progress.getTotalSize();
                        long current = progress.getCurrentSize();
                        if (fileDownloadListener != null) {
                            fileDownloadListener.onProgress((int) (100 * current / total), current, total);
                        }
                    }
                }
            };

            fileDownloadListener.onPrepare();
            // Same range-request pipeline as downloadFile, but the stream is passed downstream and
            // written in doOnNext on an io thread. onFinish receives the task's stored file path.
            Observable<InputStream> tObservable = RetrofitHelper.createDownloadRetrofit(handler, getBaseUrl(), downloadTask)
                    .create(DownloadService.class)
                    .download("bytes=" + downloadTask.getReadLength() + "-", downloadTask.getUrl())
                    .subscribeOn(Schedulers.io())
                    .map(new Function<ResponseBody, InputStream>() {
                        @Override
                        public InputStream apply(ResponseBody responseBody) throws Exception {
                            return responseBody.byteStream();
                        }
                    })
                    .observeOn(Schedulers.io())
                    .doOnNext(new Consumer<InputStream>() {
                        @Override
                        public void accept(InputStream inputStream) throws Exception {
                            // writeFile closes the stream, so downstream subscribers receive a
                            // stream that is already consumed and closed.
                            writeFile(inputStream, downloadTask.getFilePath(), downloadTask);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread());
            Disposable disposable = tObservable.subscribe(new Consumer<InputStream>() {
                @Override
                public void accept(InputStream inputStream) throws Exception {
                    // Completion drops the task from the live map and the database, as a failure
                    // does.
                    removeDownload(downloadTask);
                    fileDownloadListener.onFinish(downloadTask.getFilePath());
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    removeDownload(downloadTask);
                    fileDownloadListener.onFail(throwable);
                }
            });

            // Replaces the entry that pauseDownload removed, so this task can be paused again.
            mDownloadInfos.put(downloadTask, disposable);
        }
    }

    /**
     * Stores the pause flag, which restartDownload requires, before disposing the stream. A task
     * that is not in the live map is ignored. A task whose subscription has already ended is only
     * dropped from the map.
     */
    @Override
    public void pauseDownload(DownloadTask task) {
        // 运行中存在该任务
        if (mDownloadInfos.containsKey(task)) {
            Disposable disposable = mDownloadInfos.get(task);
            if (disposable != null && !disposable.isDisposed()) {
                task.setPause(true);
                mDownloadDbHelper.updateTask(task);
                disposable.dispose();
            }
            mDownloadInfos.remove(task);
        }
    }

    /**
     * Only tasks still in the live map are disposed and deleted from the database. A paused task
     * has already left that map, so this call leaves its record in place.
     */
    @Override
    public void removeDownload(DownloadTask task) {
        // 运行中存在该任务
        if (mDownloadInfos.containsKey(task)) {
            Disposable disposable = mDownloadInfos.get(task);
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            mDownloadInfos.remove(task);
            // 执行移除
            mDownloadDbHelper.deleteTask(task);
        }
    }

    /**
     * Returns the list loaded in the constructor rather than a fresh query, so it can lag behind
     * downloads started or removed since.
     */
    @Override
    public List<DownloadTask> getDownloadTasks() {
        if (mDownloadTasks == null) {
            mDownloadTasks = mDownloadDbHelper.queryAllTasks();
        }
        return mDownloadTasks;
    }

    /**
     * Sends a GET with optional headers and query parameters and returns an id for cancelRequest.
     * Null maps become empty maps. Each call builds a new Retrofit from the current base URL, and
     * errors reach onError as ApiException through HttpResponseFunc.
     */
    @Override
    public String get(String uri, Map<String, String> headMap, Map<String, String> fieldMap, final OnResponseListener onResponseListener) {
        final String id = UUID.randomUUID().toString();
        if (headMap == null) {
            headMap = new HashMap<>();
        }
        if (fieldMap == null) {
            fieldMap = new HashMap<>();
        }

        Observable<Response<String>> observable = RetrofitHelper.createRetrofit(getBaseUrl())
                .create(RequestService.class)
                .get(uri, headMap, fieldMap)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(new HttpResponseFunc());

        // The service returns Response<String>, so Retrofit delivers non-2xx statuses here with
        // their code rather than as errors, and the body is then null.
        Disposable disposable = observable.subscribe(new Consumer<Response<String>>() {
            @Override
            public void accept(Response<String> response) throws Exception {
                Headers headers = response.headers();
                // Keeps one value per header name; for a repeated header, Headers.get returns the
                // last value.
                Map<String, String> headerMap = new HashMap<>();
                Set<String> names = headers.names();
                for(String name: names) {
                    headerMap.put(name, headers.get(name));
                }
                onResponseListener.onResponse(response.code(), headerMap, response.body());
                // Drops this call's entry from mRequestInfos once the listener has run.
                cancelRequest(id);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                onResponseListener.onError(throwable);
                cancelRequest(id);
            }
        });
        // Stored after subscribe returns. The callbacks are posted to the main thread, so when
        // this method runs there they cannot remove the entry first.
        mRequestInfos.put(id, disposable);
        return id;
    }

    /**
     * Delegates with a null header map.
     */
    @Override
    public String get(String uri, Map<String, String> fieldMap, OnResponseListener onResponseListener) {
        return get(uri, null, fieldMap, onResponseListener);
    }

    /**
     * Delegates with neither headers nor parameters.
     */
    @Override
    public String get(String uri, OnResponseListener onResponseListener) {
        return get(uri, null, onResponseListener);
    }

    /**
     * Form POST with the same flow as get(). Fields are sent form-encoded, and the content type is
     * written into headMap, which changes the caller's map when one is passed.
     */
    @Override
    public String postForm(String uri, Map<String, String> headMap, Map<String, String> fieldMap, final OnResponseListener onResponseListener) {
        final String id = UUID.randomUUID().toString();
        if (headMap == null) {
            headMap = new HashMap<>();
        }
        if (fieldMap == null) {
            fieldMap = new HashMap<>();
        }
        headMap.put("Content-Type", "application/x-www-form-urlencoded");

        Observable<Response<String>> observable = RetrofitHelper.createRetrofit(getBaseUrl())
                .create(RequestService.class)
                .postForm(uri, headMap, fieldMap)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(new HttpResponseFunc());

        Disposable disposable = observable.subscribe(new Consumer<Response<String>>() {
            @Override
            public void accept(Response<String> response) throws Exception {
                Headers headers = response.headers();
                Map<String, String> headerMap = new HashMap<>();
                Set<String> names = headers.names();
                for(String name: names) {
                    headerMap.put(name, headers.get(name));
                }
                onResponseListener.onResponse(response.code(), headerMap, response.body());
                cancelRequest(id);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                onResponseListener.onError(throwable);
                cancelRequest(id);
            }
        });

        mRequestInfos.put(id, disposable);
        return id;
    }

    @Override
    public String postForm(String uri, Map<String, String> fieldMap, OnResponseListener onResponseListener) {
        return postForm(uri, null, fieldMap, onResponseListener);
    }

    /**
     * JSON POST with the same flow as get(). The string body is sent unchanged, and the JSON
     * content type is written into headMap, which changes the caller's map when one is passed.
     */
    @Override
    public String postJson(String uri, Map<String, String> headMap, String strJson, final OnResponseListener onResponseListener) {
        final String id = UUID.randomUUID().toString();
        if (headMap == null) {
            headMap = new HashMap<>();
        }
        headMap.put("Content-Type", "application/json");

        Observable<Response<String>> observable = RetrofitHelper.createRetrofit(getBaseUrl())
                .create(RequestService.class)
                .postJson(uri, headMap, strJson)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(new HttpResponseFunc());

        Disposable disposable = observable.subscribe(new Consumer<Response<String>>() {
            @Override
            public void accept(Response<String> response) throws Exception {

                Headers headers = response.headers();
                Map<String, String> headerMap = new HashMap<>();
                Set<String> names = headers.names();
                for(String name: names) {
                    headerMap.put(name, headers.get(name));
                }
                onResponseListener.onResponse(response.code(), headerMap, response.body());
                cancelRequest(id);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                onResponseListener.onError(throwable);
                cancelRequest(id);
            }
        });

        mRequestInfos.put(id, disposable);
        return id;
    }

    @Override
    public String postJson(String uri, String strJson, OnResponseListener onResponseListener) {
        return postJson(uri, null, strJson, onResponseListener);
    }

    /**
     * Multipart POST of optional form fields followed by one file part named fileField. It throws
     * before any request is sent or any header is changed if the file does not exist. The request
     * id is generated separately from the multipart boundary.
     */
    @Override
    public String postFile(String uri, Map<String, String> headMap, Map<String, String> fieldMap, String fileField, File file, final OnResponseListener onResponseListener) {
        if (!file.exists()) {
            throw new NullPointerException("None File !");
        }
        if (headMap == null) {
            headMap = new HashMap<>();
        }
        // The multipart Content-Type, with the body's boundary, is written into the caller's map
        // when one is passed.
        String boundary = UUID.randomUUID().toString();
        // The header and the multipart builder share this boundary, so the server can split the
        // parts.
        headMap.put("Content-Type", "multipart/form-data; boundary=" + boundary);

        MultipartBody.Builder builder = new MultipartBody.Builder(boundary)
                .setType(MultipartBody.FORM);
        // Field parts are added in the map's iteration order, before the file part.
        if (fieldMap != null) {
            for(String key: fieldMap.keySet()) {
                builder.addFormDataPart(key, fieldMap.get(key));
            }
        }
        builder.addFormDataPart(fileField, file.getName(), RequestBody.create(MediaType.parse(getMediaType(file.getName())), file));

        final String id = UUID.randomUUID().toString();
        Observable<Response<String>> observable = RetrofitHelper.createRetrofit(getBaseUrl())
                .create(RequestService.class)
                .postFile(uri, headMap, builder.build())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(new HttpResponseFunc());

        Disposable disposable = observable.subscribe(new Consumer<Response<String>>() {
            @Override
            public void accept(Response<String> response) throws Exception {
                Headers headers = response.headers();
                Map<String, String> headerMap = new HashMap<>();
                Set<String> names = headers.names();
                for(String name: names) {
                    headerMap.put(name, headers.get(name));
                }
                onResponseListener.onResponse(response.code(), headerMap, response.body());
                cancelRequest(id);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                onResponseListener.onError(throwable);
                cancelRequest(id);
            }
        });

        mRequestInfos.put(id, disposable);
        return id;
    }

    @Override
    public String postFile(String uri, Map<String, String> headMap, String fileField, File file, OnResponseListener onResponseListener) {
        return postFile(uri, null, headMap, fileField, file, onResponseListener);
    }

    @Override
    public String postFile(String uri, String fileField, File file, OnResponseListener onResponseListener) {
        // Delegates with a null header map.
        return postFile(uri, null, fileField, file, onResponseListener);
    }

    /**
     * Unknown or already removed ids are skipped. For each other id, the subscription is disposed
     * if it is still live and its entry is dropped. Request callbacks call this with their own id
     * after notifying the listener.
     */
    @Override
    public void cancelRequest(String... ids) {
        for(String id: ids) {
            Disposable disposable = mRequestInfos.get(id);
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            mRequestInfos.remove(id);
        }
    }

    /**
     * 写文件
     */
    private void writeFile(InputStream in, String path, DownloadTask task) throws IOException {
        // Appends when the file already holds exactly the task's read length, which is how a
        // resumed download continues; any other length of an existing file throws
        // FileSizeException. A missing file is created, and IOException is thrown if creation
        // fails. Example: with a read length of 400, a 400-byte file is appended to and a 300-byte
        // file throws.
        FileOutputStream fos = null;
        File file = new File(path);
        if (file.exists()) {
            // Checked before copying, because the copy loop itself advances the task's read length
            // through DownloadBody.
            if (task.getReadLength() == file.length())
                fos = new FileOutputStream(file, true);
            else
                throw new FileSizeException("file size is error, try Re Download please !");
        }
        if (fos == null) {
            if (file.createNewFile())
                fos = new FileOutputStream(file);
            else
                throw new IOException("file create error");
        }
        byte[] buf = new byte[1024];
        int len;
        // Copies in 1 KB chunks until end of stream. Each read pulls through DownloadBody, which
        // posts progress. Both streams are closed also when a read or write fails.
        try {
            while ((len = in.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
        } finally {
            in.close();
            fos.close();
        }
    }

    /**
     * 判断Url是否正确
     */
    private static boolean isValidUrl(String url) {
        // Accepts only URIs that have a host and an http or https scheme, compared without regard
        // to case. A string that does not parse returns false.
        try {
            URI uri = new URI(url);
            if (uri.getHost() == null) {
                return false;
            }
            return uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        }
    }

    private String getMediaType(String suffix) {
        return "";
    }

    /**
     * Parses the response body with Gson into T and passes the result to the subclass's
     * onResponse. A parse failure, or an exception thrown by that onResponse, goes to onError
     * instead.
     */
    public static abstract class OnJsonResponseListener<T> implements HttpService.OnResponseListener {

        @Override
        public void onResponse(int code, Map<String, String> headerMap, String jsonString) {
            try {
                // A null body, as on non-2xx responses, makes Gson return null, so subclasses may
                // receive a null T.
                T t = new Gson().fromJson(jsonString, getTClass());
                onResponse(code, headerMap, t);
            } catch (Throwable e) {
                onError(e);
            }
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
        }

        protected abstract void onResponse(int code, Map<String, String> headerMap, T t);

        /**
         * Reads T from the generic superclass, so this works only for a direct subclass that names
         * a concrete class for T, such as an anonymous new OnJsonResponseListener<Foo>() {}. A
         * subclass that leaves T open fails the cast, and onResponse routes that failure to
         * onError.
         */
        Class<T> getTClass() {
            return (Class<T>) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        }
    }
}

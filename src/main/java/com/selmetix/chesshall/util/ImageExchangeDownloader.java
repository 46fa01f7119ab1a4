/*
 * Keeps locally cached images in step with two server feeds: a single loading-page image and a
 * list of scratch ads. Background threads fetch each feed, and handleMessage routes the text to
 * the matching parser. The parser compares md5 values with the ImageExchangeInfos model held by
 * ModelLoaderLocal. It queues downloads on RequestQueue for images that are new or changed, and
 * saves the model at once. Each download callback later checks the file against its md5, then
 * updates the same model object and saves it again.
 */
package com.selmetix.chesshall.util;

import com.selmetix.chesshall.common.ServerConfig;
import com.selmetix.chesshall.model.ModelLoaderLocal;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.network.ImageDownloadExecutor;
import com.selmetix.chesshall.network.RequestQueue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageExchangeDownloader {
    private static final String TAG = ImageExchangeDownloader.class.getSimpleName();

    /**
     * Called only when a download succeeds. On failure no callback runs, so the model keeps what
     * was saved before the download started.
     */
    public interface ImageExchangeDownd {
        void onDownloaded(String filePath);
    }
    
    public static ImageExchangeDownloader instance;
    
    /**
     * Created on the first call; later calls return the same instance.
     */
    public static ImageExchangeDownloader getInstance() {
        if (instance == null) {
            instance = new ImageExchangeDownloader();
        }
        return instance;
    }
    
    /**
     * A true flag means the message is one JSON object for the loading page; false means it is a
     * JSON array of ads.
     */
    public void handleMessage(String message, boolean isLoadingPage) {
        if (isLoadingPage) {
            handleLoadingPage(message);
        }
        else {
            handleScratchADs(message);
        }
    }
    
    /**
     * Downloads a new loading image only when no md5 is stored or checkMd5 rejects the server md5.
     * If the md5 is unchanged, nothing is downloaded or saved.
     */
    private void handleLoadingPage(String message) {
        try {
            final ModelLoaderLocal localModelLoader = AppUtils.getModelLoaderLocal();
            final Models.ImageExchangeInfos infos = localModelLoader.get(Models.IMAGE_EXCHANGE, Models.ImageExchangeInfos.class);
            JSONObject jobj = new JSONObject(message);
            // A missing "md5" or "img_url" key makes get throw JSONException, which the catch
            // below logs, leaving the model unchanged.
            String sMd5 = (String) jobj.get("md5");
            String sUrl = (String) jobj.get("img_url");
            if(infos.loading.md5.isEmpty() || !infos.checkMd5(sMd5)){
                // Copied into a final local so the anonymous callback can use it.
                final String newMd5 = sMd5;
                infos.loading.url = sUrl;
                startDownload(sUrl, new ImageExchangeDownd() {
                    
                    @Override
                    public void onDownloaded(String filePath) {
                        // The file is kept, and its md5 recorded, only if it matches the server
                        // md5; otherwise the file is deleted and the entry cleared.
                        if(AppUtils.validateFileWithMD5(filePath, newMd5)) {
                            infos.loading.md5 = newMd5;
                            infos.loading.filePath = filePath;
                        } else {
                            AppUtils.deleteFile(filePath);
                            infos.loading.clear();
                        }
                        localModelLoader.save(Models.IMAGE_EXCHANGE, infos);
                    }
                });
                // Saved at once with the new url; the md5 and file path are saved by the
                // callback after checking the file.
                localModelLoader.save(Models.IMAGE_EXCHANGE, infos);
                
            } 
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a map from md5 to url. If an md5 appears twice, the later url wins. One element
     * missing a key throws JSONException, and then the whole list is skipped and sortScratchADs is
     * not called.
     */
    private void handleScratchADs(String message) {
        try {
            Map<String, String> map = new HashMap<String, String>();
            JSONArray jList = new JSONArray(message);
            for (int i = 0; i < jList.length(); i++) {
                JSONObject jObject = jList.getJSONObject(i);
                String md5 = (String) jObject.get("md5");
                String url = (String) jObject.get("img_url");
                if(md5!=null&&url!=null){
                	map.put(md5, url);
                }
            }
            sortScratchADs(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Two passes over the stored ads: the first removes entries the server no longer lists, and
     * the second adds and downloads entries the model lacks.
     */
    private void sortScratchADs(Map<String, String> map) {
        final ModelLoaderLocal localModelLoader = AppUtils.getModelLoaderLocal();
        final Models.ImageExchangeInfos infos = localModelLoader.get(Models.IMAGE_EXCHANGE, Models.ImageExchangeInfos.class);
        
        //delete local item which server not exist 
        for(int i=infos.ads.size()-1;i>=0;i--){
            Models.ImageExchangeItemInfo temp = infos.ads.get(i);
            // Entries with no file path are also removed, i.e. ones whose download never finished
            // or failed. Because the server still lists their md5, the second pass adds them again
            // and retries the download.
            if(!map.containsKey(temp.md5) || temp.filePath == null || temp.filePath.isEmpty()){
                AppUtils.deleteFile(temp.filePath);
                infos.ads.remove(temp);
            }
        }
        
        // Each server md5 not yet in the model becomes a new entry with an empty file path and is
        // queued for download.
        for(final String item:map.keySet()){
            // skip items already stored locally
            boolean exists = false;
            for(Models.ImageExchangeItemInfo ad : infos.ads){
                if(item.equals(ad.md5)){
                    exists = true;
                    break;
                }
            }
            if(!exists){
                final Models.ImageExchangeItemInfo temp = new Models.ImageExchangeItemInfo();
                temp.md5 = item;
                temp.url = map.get(item);
                infos.ads.add(temp);
                startDownload(temp, new ImageExchangeDownd() {
                    
                    @Override
                    public void onDownloaded(String filePath) {
                        // On a bad md5, checkValidate has already deleted the file, and the entry
                        // is removed so a later sync can retry it.
                        if(checkValidate(filePath, temp.md5)){
                            temp.filePath = filePath;
                        }else{
                            infos.ads.remove(temp);
                        }
                        localModelLoader.save(Models.IMAGE_EXCHANGE, infos);
                    }
                });
                
            }
        }
        // Saves the list at once, including new entries that have no file path yet. If the app
        // stops before a download ends, the next sync drops and re-adds those entries.
        localModelLoader.save(Models.IMAGE_EXCHANGE, infos);
    }
    
    public void startDownload(final Models.ImageExchangeItemInfo info, final ImageExchangeDownd callback) {
        startDownload(info.url, callback);
    }
    
    /**
     * Queues the image download into the "exchanges" directory from LocalStorage. Failure and
     * content-length notices are ignored, so only a successful download reaches the callback.
     */
    public void startDownload(final String url, final ImageExchangeDownd callback) {
        RequestQueue.getInstance().add(
                new ImageDownloadExecutor(url, LocalStorage.getAvaliableDir("exchanges", 0L, false), new ImageDownloadExecutor.ImageDownloadCallback() {
                    
                    @Override
                    public void onFailed(int errorCode) {
                    }
                    
                    @Override
                    public void onDownloaded(File destFile) {
                        callback.onDownloaded(destFile.getAbsolutePath());
                        
                    }
                    
                    @Override
                    public void onGetContentLength(long fileSize) {
                    }
                }));
    }
    
    /**
     * Returns true when the file's md5 matches. Otherwise it deletes the file and returns false.
     */
    public boolean checkValidate(String path, String md5) {
        boolean result = false;
        if(AppUtils.validateFileWithMD5(path, md5)) {
                result = true;
        }else{
        	AppUtils.deleteFile(path);
        }
        return result;
    }
    
    /**
     * Does nothing unless getNetWorkConnectType returns 1. Otherwise it fetches
     * ServerConfig.URL_LOADING on a new thread and passes the UTF-8 text to handleMessage as
     * loading-page data.
     */
    public static void getLoadingPageData() {
        if(AppUtils.getNetWorkConnectType()==1){
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    BufferedInputStream bis = null;
                    try {
                        URL url = new URL(ServerConfig.URL_LOADING);
                        URLConnection uc = url.openConnection();
                        InputStream is = uc.getInputStream();
                        bis = new BufferedInputStream(is);
                        // getContentLength returns -1 when the length is unknown, so 1024 is used
                        // as the starting capacity and the buffer grows as bytes are appended.
                        int length = uc.getContentLength();
                        if (length < 0)
                            length = 1024;
                        ByteArrayBuffer baf = new ByteArrayBuffer(length);
                        int b;
                        while ((b = bis.read()) != -1) {
                            baf.append((byte) b);
                        }
                        String str = EncodingUtils.getString(baf.toByteArray(), "UTF-8");
                        ImageExchangeDownloader.getInstance().handleMessage(str,true);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
    }
    
    /**
     * Same fetch as getLoadingPageData, but with ServerConfig.URL_AD, no network-type check, and
     * the text handled as the ad list.
     */
    public static void getScratchADInfos() {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                BufferedInputStream bis = null;
                try {
                    URL url = new URL(ServerConfig.URL_AD);
                    URLConnection uc = url.openConnection();
                    InputStream is = uc.getInputStream();
                    bis = new BufferedInputStream(is);
                    int length = uc.getContentLength();
                    if (length < 0)
                        length = 1024;
                    ByteArrayBuffer baf = new ByteArrayBuffer(length);
                    int b;
                    while ((b = bis.read()) != -1) {
                        baf.append((byte) b);
                    }
                    String str = EncodingUtils.getString(baf.toByteArray(), "UTF-8");
                    ImageExchangeDownloader.getInstance().handleMessage(str,false);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }
}

/*
 * Copies a plugin's html assets out of its Resources into a shadow directory named after the
 * plugin path plus _assets, and builds the file URI of that copy. copyPluginHTMLAssetsThread does
 * the copy on a new thread. It creates the shadow directory, reads the html.manifest asset and
 * copies the entries it lists. When that list is empty, it walks the html asset tree instead.
 * getPluginAssetUriPath only computes the same location and does no I/O.
 */
package com.ralrara.browser.toolbar.plugin;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.ralrara.browser.utils.MLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class PluginAssets {
    private static final String TAG = PluginAssets.class.getName();
    private static final String HTML = "html";
    private static final String MANIFEST = "html.manifest";
    private static final String FILESCHEME = "file://";

    public static String getPluginAssetUriPath(String path){
        String shadowAssetPath = path + "_assets";
        shadowAssetPath += File.separator+ HTML;
        return FILESCHEME + shadowAssetPath;
    }

    // Copies Plugin html assets to a shadow location on the file system
    public static void copyPluginHTMLAssetsThread(final Resources resources, final String pluginPath) {
        MLog.enable(TAG);
            // Copy the asset files from the Apk to the file system.
            new Thread() {
                public void run() {
                    String shadowAssetPath = pluginPath + "_assets";
                    File assetsFile = new File(shadowAssetPath);
                    // An existing shadow directory counts as already copied, so nothing is copied
                    // again once that directory has been created.
                    if(assetsFile.exists() && assetsFile.isDirectory()){
                        MLog.i(TAG,"Leaving copyPluginHTMLAssetsThread - path already created: "+pluginPath);
                        return; //directory already exists
                    }

                    // mkdir makes only the last path segment, so the plugin path's parent must
                    // already exist; if mkdir fails the thread ends without copying anything.
                    if(!assetsFile.mkdir()){
                        MLog.e(TAG,"Plugin assets shadow dir: "+shadowAssetPath+", mkdir failed");
                        return;
                    }
                    MLog.i(TAG, "copyPluginHTMLAssetsThread: plugin path: "+pluginPath);
                    long startnow = System.nanoTime();

                    //use the manifest file, if present, to identify the assets
                    ArrayList<String> lines = readTextFileFromAssets(MANIFEST, resources);
                    MLog.i(TAG,"Asset manifest lines: ", lines.size());
                    if(lines.size()>0){
                        scanManifestAndCopyAssetsToFilesystem(HTML, resources, shadowAssetPath, lines);
                    } else {
                        scanAssetFilesAndCopyRecursive(HTML, resources, shadowAssetPath);
                    }

                    long endnow = System.nanoTime();
                    // Nanoseconds divided by 1,000,000 give whole milliseconds, for example
                    // 2,500,000 ns is logged as 2 ms.
                    MLog.i(TAG, "PluginAssets copy duration: ",(endnow-startnow)/1000000," ms for ", pluginPath);
                }
            }.start();
    }

    /**
     * Each manifest line is an asset path from the asset root and is reused as-is under the shadow
     * directory; the path argument is only logged. Lines ending in the separator are made with
     * mkdirs and the rest are copied as files. Because a file copy needs its parent directory,
     * html/css/ must be listed before html/css/site.css.
     */
    private static void scanManifestAndCopyAssetsToFilesystem(String path, Resources resources,
                                                       String pluginAssetsPath, ArrayList<String> lines){
        MLog.i(TAG, "Scanning (manifest) asset files at path: "+path+" ", lines.size() + " Files/Dirs to copy.");
        for(String dirFile :lines){
            String outputPath = pluginAssetsPath+File.separator+dirFile;
            if(dirFile.endsWith(File.separator)){
                MLog.i(TAG,"Creating Dir: "+outputPath);
                createDirs(outputPath);
            } else{
                MLog.i(TAG,"Copying File: "+outputPath);
                boolean isCopied = copyPluginAssetToFileSystem(dirFile, resources,pluginAssetsPath );
                if (!isCopied) {
                    MLog.e(TAG, "Failed to copy asset "+path+" to filesystem: " + outputPath);
                }
            }
        }
    }

    /**
     * AssetManager.list returns an empty array for a plain file, so that case is copied; any other
     * path is recreated as a directory and walked. With html holding index.html and css, this
     * makes html, copies html/index.html, then makes and walks html/css. An empty asset directory
     * also lists as empty and is tried as a file.
     */
    private static void scanAssetFilesAndCopyRecursive(String path, Resources resources,
                                                       String pluginAssetsPath){
        MLog.i(TAG, "Scanning (recursive) asset files at path: "+path);
        try {
            String[] assetFiles = resources.getAssets().list(path);
            String outputPath = pluginAssetsPath+File.separator+path;
            if(assetFiles.length == 0){
                boolean isCopied = copyPluginAssetToFileSystem(path, resources,pluginAssetsPath );
                if (!isCopied) {
                    MLog.e(TAG, "Failed to copy asset "+path+" to filesystem: " + outputPath);
                }
            } else {
                File f = new File(outputPath);
                // If mkdir fails, for example because the directory already exists, none of its
                // children are visited.
                boolean result = f.mkdir();
                if(result){
                    for(String asset : assetFiles){
                        scanAssetFilesAndCopyRecursive(path+File.separator+asset,resources,pluginAssetsPath );
                    }
                } else {
                    MLog.e(TAG, "Failed to create plugin shadow assets dir: ",outputPath);
                }
            }

        } catch (Throwable t) {
            MLog.e(TAG,"Error in getting assets list for Plugin ",t );
        }
    }
    /**
     * Keeps only lines of nonzero length, in their order; a line of spaces is kept. Open or read
     * errors are logged at info level, and whatever was read before the error, usually nothing, is
     * returned.
     */
    private static ArrayList<String> readTextFileFromAssets(String fileName, Resources resources) {
        InputStream assetInputStream = null;
        InputStreamReader streamReader = null;
        BufferedReader reader = null;
        ArrayList<String> htmlAssetsLines = new ArrayList<String>();
        String str;
        try {
            assetInputStream = resources.getAssets().open(fileName, AssetManager.ACCESS_RANDOM);
            streamReader = new InputStreamReader(assetInputStream);
            reader = new BufferedReader(streamReader);
            while ((str = reader.readLine()) != null) {
                if(!TextUtils.isEmpty(str)){
                    htmlAssetsLines.add(str);
                }
            }
        } catch (Throwable t) {
            MLog.i(TAG,"Failed reading "+fileName+" from Assets",t);
        } finally {
            try {
                if (streamReader != null) {
                    streamReader.close();
                }
                if (assetInputStream != null) {
                    assetInputStream.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex) {
                MLog.e(TAG,"Failed closing readers for "+fileName+" from Assets",ex);
            }
        }
        return htmlAssetsLines;
    }

    private static void createDirs(String fname){
        File f = new File(fname);
        if(!f.exists()){
            boolean result = f.mkdirs();
            if(!result){
                MLog.e(TAG,"Plugin assets dir: "+fname+" creation failed");
            }
        }
    }

    /**
     * Writes to pluginAssetsPath/filenametoCopy and overwrites any existing file. The parent
     * directory must already exist. Returns false on any failure.
     */
    private static boolean copyPluginAssetToFileSystem(String filenametoCopy,
                                                       Resources resources,
                                                       String pluginAssetsPath) {
        boolean isCopied = false;
        String outName = pluginAssetsPath + File.separator + filenametoCopy;
        // use the assets stream to read the files from the plugin package; both streams are
        // closed when the copy fails too
        try (InputStream input = resources.getAssets().open(filenametoCopy);
             OutputStream output = new FileOutputStream(outName)) {

            byte[] buffer = new byte[1024];
            int read;

            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

            output.flush();

            // Set only after every byte has been written and flushed, so any exception leaves the
            // result false.
            isCopied = true;
        } catch (Throwable t) {
            MLog.e(TAG,"Error copying asset to filesystem: ",t);
        }

        return isCopied;
    }
}

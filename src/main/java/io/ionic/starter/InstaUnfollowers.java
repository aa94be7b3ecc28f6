/*
 * Capacitor plugin that lets the web layer open the system default-apps settings, query browsers
 * and device info, and manage files inside the app's private files directory. Every file method
 * resolves paths from JavaScript arguments against getFilesDir() and reports results in a
 * JSObject. Failures go into an "error" key and the call is still resolved, never rejected.
 * writeIntoFile and unzip produce files that getChildrenFiles, readFromFile and
 * clearFileOrDirectory then inspect or remove. readFromFile deletes what it reads, so a second
 * read of the same file reports that it does not exist.
 */
package io.ionic.starter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Registers the plugin under the name the web side calls, and declares a "file" permission alias
 * grouping the external storage read and write permissions.
 */
@CapacitorPlugin(
    name = "OBEInstaUnfollowers",
    permissions = {
        @Permission(
             alias = "file",
             strings={
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
              }
        )
    }
)
public class InstaUnfollowers extends Plugin {

  @PluginMethod
  public void changeDefaultBrowser(PluginCall call) {
    // Open the default apps settings, asking it to highlight the browser option
    Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
    Log.i("SDK_Q", "N");
    // The option is passed twice, once as a plain extra and once inside a Bundle under the
    // show-fragment-args key, both built from the constants at the end of the class.
    intent.putExtra(SETTINGS_SELECT_OPTION_KEY, DEFAULT_BROWSER_APP_OPTION);

    Bundle bundle = new Bundle();
    bundle.putString(SETTINGS_SELECT_OPTION_KEY, DEFAULT_BROWSER_APP_OPTION);
    intent.putExtra(SETTINGS_SHOW_FRAGMENT_ARGS, bundle);

    // Starts the settings screen in a new task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // The last argument must match the callback method's name exactly, because Capacitor uses that
    // string to route the result to handleRequestEnableResult.
    startActivityForResult(call, intent, "handleRequestEnableResult");
  }

  @ActivityCallback
  private void handleRequestEnableResult(PluginCall call, ActivityResult result) {
    JSObject ret = new JSObject();
    // Only RESULT_OK counts as configured; a cancel or any other code yields false, and the call
    // always resolves.
    if (result.getResultCode() == Activity.RESULT_OK) {
      ret.put("configured", true);
    } else {
      ret.put("configured", false);
    }
    call.resolve(ret);
  }


  
  // Opens the same settings screen without the browser-highlight extras, and reports through the
  // same callback.
  @PluginMethod
  public void oldChangeDefaultBrowser(PluginCall call) {
    Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
    startActivityForResult(call, intent, "handleRequestEnableResult");
  }

  private JSObject defaultBrowser() {
    Context context = getContext();
    // Resolving a VIEW intent for a bare http URI with MATCH_DEFAULT_ONLY gives the activity that
    // handles web links by default.
    Intent mainIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));

    JSObject ret = new JSObject();

    PackageManager pm = context.getPackageManager();
    ResolveInfo resolveInfo = pm.resolveActivity(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);

    ret.put("defaultPackage", resolveInfo.activityInfo.packageName);

    Intent chooserIntent = new Intent(Intent.ACTION_VIEW);
    chooserIntent.setData(Uri.parse("http://www.google.com"));
    // Lists every activity that can view an http URL. A package appears once per matching
    // activity, so the array can hold duplicates.
    List<ResolveInfo> apps = pm.queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);

    JSArray packages = new JSArray();

    for (ResolveInfo app : apps) {
      packages.put(app.activityInfo.packageName);
    }

    ret.put("installedBrowsers", packages);

    return ret;
  }

  @PluginMethod
  public void getDefaultBrowser(PluginCall call) {
    call.resolve(defaultBrowser());
  }

  @PluginMethod
  public void getDeviceInfo(PluginCall call) {
    JSObject ret=new JSObject();
    ret.put("manufacturer", Build.MANUFACTURER);
    ret.put("model", Build.MODEL);
    ret.put("brand", Build.BRAND);
    call.resolve(ret);
  }

  @PluginMethod
  public void readFromFile(PluginCall call){
    JSObject ret = new JSObject();
    String fileName = call.getString("fileName");
    String path = call.getString("directory");
    JSArray logs = new JSArray();
    try{
      File racineDirectory = getContext().getFilesDir();
      File[] racineDirectoryChildren = racineDirectory.listFiles();
      logs.put("RACINE DIRECTORY => " + racineDirectory.getAbsoluteFile());
      // Diagnostic log lines are collected in the logs array and returned to the caller instead of
      // being written to the system log.
      for( File fichier : racineDirectoryChildren ) logs.put( "RACINE CHILD => " + fichier.getAbsoluteFile());
      File directory = racineDirectory;
      // The directory argument is relative to the files directory; without it the files directory
      // itself is used.
      if (path != null) {
        directory = new File(racineDirectory, path);
        logs.put("USED DIRECTORY => " + directory.getAbsoluteFile());
      }
      // A missing directory ends the call early with an error and the logs collected so far.
      if(!directory.exists()) {
        ret.put("error", "directory " + path + " not exist");
        ret.put("logs", logs);
        call.resolve(ret);
        return;
      }  
      // If the chosen path is a directory, it is replaced by its first child, and fileName is then
      // looked up inside that child. For example, with directory "exports" holding only folder
      // "a", the file read is exports/a/fileName. listFiles gives no ordering guarantee, so with
      // several children the choice is arbitrary.
      if(directory.isDirectory()) {
        File[] directoryChildren = directory.listFiles();
        for( File fichier : directoryChildren ) logs.put( "SELECTED DIR CHILD => " + fichier.getAbsoluteFile());
        if( directoryChildren.length > 0 ) {
          directory = directoryChildren[0];
          logs.put("SELECTED CHILD => " + directory.getAbsoluteFile());
        } else logs.put("SELECTED HAS NOT CHILDS => " + directory.getAbsoluteFile());
      } else logs.put("SELECTED DIRECTORY PATH IS NOT A DIRECTORY => " + directory.getAbsoluteFile());
      // When the selected path is not a directory, fileName is still resolved beneath it.
      File infile = new File(directory, fileName);
      logs.put( "fileToRead Path => " + infile.getAbsoluteFile());
      if(!infile.exists()) {
        ret.put("error", "file " + fileName + " not exist");
        ret.put("logs", logs);
        call.resolve(ret);
        return;
      }  
      // The path and logs are stored before reading, so they are returned even if reading fails.
      ret.put("readedFile", infile.getAbsoluteFile());
      ret.put("logs", logs);
      StringBuilder textContent= new StringBuilder();
      try (FileInputStream inStream = new FileInputStream(infile)) {
        // Reads with the platform default charset. Every line gets a "\n", so the data always ends
        // with a newline and "\r\n" endings become "\n".
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
        String nextLine;
        while ((nextLine = reader.readLine()) != null) {
          textContent.append(nextLine).append("\n");
        }
      }
      ret.put("data", textContent.toString());
      // The file is removed after a successful read; the delete result is not checked.
      infile.delete();
    } catch(Exception e){
        ret.put("logs", logs);
        ret.put("error", e.getMessage());
    }
    call.resolve(ret);
  }

  @PluginMethod
  public void getChildrenFiles(PluginCall call) {
    String name = call.getString("name");
    File directory = this.getContext().getFilesDir();
    JSObject ret = new JSObject();
    JSArray directoryChildrenArray = new JSArray();
    // Use the named subdirectory when one is given
    if (name != null) {
      directory = new File(directory, name);
    }
    File[] directoryChildren = directory.listFiles();
    // listFiles returns null for a missing path or a plain file, which leaves children empty. Only
    // bare names are returned, not paths.
    if (directoryChildren != null) for ( File fichier : directoryChildren) directoryChildrenArray.put( fichier.getName());
    ret.put("directory", directory.getAbsoluteFile());
    ret.put("children" , directoryChildrenArray);
    call.resolve(ret);
  }

  @PluginMethod
  public void clearFileOrDirectory(PluginCall call) {
    String name = call.getString("name");
    File defaultDirectory = this.getContext().getFilesDir();
    File fileOrDirectory = new File(defaultDirectory, name);
    JSObject ret = new JSObject();
    if(fileOrDirectory.exists()) {     
      boolean deleted;
      // Directories go through the recursive delete, because File.delete fails on a non-empty
      // directory.
      if(fileOrDirectory.isDirectory()) deleted = deleteDirectory(fileOrDirectory);
      else deleted = fileOrDirectory.delete();
      ret.put("deleted", deleted);      
    } else {
      ret.put("deleted", false);
      ret.put("error", name+" Not Found");
    }
    call.resolve(ret);
  }

  // Depth-first: children are deleted before their parent. Their results are ignored, so the
  // return value is only whether the top directory itself was removed, which is false if anything
  // inside remained. For a plain file, listFiles returns null and the file is simply deleted.
  private boolean deleteDirectory(File directory) {
    File[] allContents = directory.listFiles();
    if (allContents != null) {
        for (File file : allContents) {
            deleteDirectory(file);
        }
    }
    return directory.delete();
  }
  
  @PluginMethod
  public void writeIntoFile(PluginCall call) {
    JSObject created = new JSObject();
    created.put("created", false);
    String path = call.getString("path");
    String base64Content = call.getString("content");
    File filesDir = this.getContext().getFilesDir();
    File myFile = new File(filesDir, path);
    
    try {
      // The content argument must be Base64; a decoding error is caught below and leaves created
      // false.
      byte[] content = Base64.decode(base64Content, Base64.DEFAULT);
      // The createNewFile result is ignored. Opening with append false truncates any existing
      // file. Parent directories are not created, so a path into a missing subdirectory fails and
      // reports an error.
      myFile.createNewFile();
      FileOutputStream fichierOut = new FileOutputStream (myFile, false);
      fichierOut.write(content);
      fichierOut.close();       
      created.put("created", true);
      created.put("path", myFile.getAbsoluteFile());
      created.put("directory", filesDir.getAbsoluteFile());
    } catch (Exception e) {
      created.put("error", e.getMessage());
    }
    call.resolve(created);
  }

  @PluginMethod
  public void unzip(PluginCall call) { 
    String directory = call.getString("directory");
    File filesDir = this.getContext().getFilesDir();
    JSArray logs = new JSArray();
    Log.e("INFO", "directory:" + directory);
    String zipFile = call.getString("path");
    File unzipFile = new File(filesDir, zipFile);
    logs.put("zipFile=>" + unzipFile.getAbsoluteFile());
    // Entries are extracted into the named subdirectory, or into the files directory root. mkdir
    // creates only the last level of that path.
    File newDir = directory != null ? new File(filesDir, directory) : filesDir;
    logs.put("targetDirectory=>" + newDir.getAbsoluteFile());
    if (!newDir.exists()) newDir.mkdir();
    JSObject unzip=new JSObject();
    unzip.put("unziped", false);
    try  {
        FileInputStream fis = new FileInputStream(unzipFile);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
        ZipEntry ze;
        int count;
        byte[] buffer = new byte[8192];
        try {
          // Canonical paths resolve ".." and links. An entry such as "../x" lands outside the
          // target, throws, and aborts the whole extraction with unziped false.
          String targetPath = newDir.getCanonicalPath();
          while ((ze = zis.getNextEntry()) != null) {
            // Need to create directories if not exists, or
            // it will generate an Exception...  

            Log.i("INFO", "UNZIP ENTRY => " + ze.getName());
            File entryFile = new File(newDir, ze.getName());
            String entryPath = entryFile.getCanonicalPath();
            // The separator is appended so that a sibling such as "out2" cannot pass as lying
            // inside "out".
            if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator))
            { throw new IOException("Entry is outside of the target directory: " + ze.getName());}
            logs.put(entryFile.getAbsoluteFile());
            // A directory entry creates itself; a file entry makes sure its parent exists, since
            // archives may omit explicit directory entries.
            File unzipDir = ze.isDirectory() ? entryFile : entryFile.getParentFile();
            logs.put(unzipDir.getAbsoluteFile());
            if (!unzipDir.isDirectory() && !unzipDir.mkdirs())
            { throw new FileNotFoundException("Failed to ensure directory: " + unzipDir.getAbsolutePath());}

            if (ze.isDirectory()) continue;

            FileOutputStream fout = new FileOutputStream(entryFile);
            try  {
              // zis.read returns -1 at the end of the current entry, so this loop copies exactly
              // one entry through the 8 KB buffer.
              while ((count = zis.read(buffer)) != -1)
                  fout.write(buffer, 0, count);
            }  finally {
                  fout.close();
            }
          }
        } finally {
          // Runs on success or failure: it lists what was extracted into the logs and closes the
          // zip stream.
          File[] unzipFiles = newDir.listFiles();
          if (unzipFiles != null) for( File fichier : unzipFiles ) logs.put( "unzipFiles child=>" + fichier.getAbsoluteFile());
          unzip.put("logs", logs);
          zis.close();
        }
        // Reached only if every entry was written without an IOException.
        unzip.put("unziped", true);
    } catch (java.io.IOException e) { unzip.put("error", e.getMessage());}
    call.resolve(unzip);
  }


  // Extra keys and the option value used by changeDefaultBrowser to ask the settings screen to
  // preselect the default-browser option.
  private static final String SETTINGS_SELECT_OPTION_KEY = ":settings:fragment_args_key";
  private static final String SETTINGS_SHOW_FRAGMENT_ARGS = ":settings:show_fragment_args";
  private static final String DEFAULT_BROWSER_APP_OPTION = "default_browser";

}

package com.apptracker.android.module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppEncryption;
import com.apptracker.android.util.AppLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** 
 * <b>Cache module for fully managed functionality of Ads Cache.</b></br>
 */
@SuppressLint("NewApi")
public class AppModuleCache {
    
    private static File cacheDir = null;
    
    
    public static final String FILE_TYPE_VIDEO = "";
    public static final String FILE_TYPE_AD = "";
    public static String CLOSE_IMAGE = "";
    public static String LOAD_IMAGE = "";
    public static String ZIP_NAME = "";
   
    
    /**
     * <b>FileExtInfo</b>
     */
    public static class FileExtInfo {
        
        public String filename;
        
        public Long timestamp;
        
        public String filetype;
        
        public FileExtInfo(String filename, long timestamp, String filetype) {
            this.filename = filename;
            this.timestamp = timestamp;
            this.filetype = filetype;
        }
        
    }
    
    
    static Comparator<FileExtInfo> timestampComparator = new Comparator<FileExtInfo>() {
        
        @Override
        public final int compare(FileExtInfo first, FileExtInfo second) {
            return first.timestamp.compareTo(second.timestamp);
        }

    };
    
    
    /**
     * <b>getFileName</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> cacheDir </b>
     * <li> <b> ad      </b>
     * <li> <b> type    </b>
     * </ul>
     * </p>
     * <p>
     * @return a new File object
     */
    public static File getFileName(String cacheDir, AppAd ad, String type) {
        
        StringBuffer filename = new StringBuffer();
        
        if (FILE_TYPE_AD.equals(type)) {
            filename.append(cacheDir)
                    .append("")
                    .append("" + ad.getTimeStamp())
                    .append("")
                    .append(type);
        } else if (FILE_TYPE_VIDEO.equals(type)) {
            long timeStamp = System.currentTimeMillis() + ad.getMediaExpiry() * 1000L;
            filename.append(ad.getMediaId())
                    .append("")
                    .append("" + timeStamp)
                    .append("")
                    .append(type);
        }
        
        String cacheRoot = getCacheRoot();
        
        return new File(cacheRoot, filename.toString());
    }
    
    
    /**
     * <b>init</b> Initialise the cache by setting the root directory for cache.
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> context </b> Application context
     * </ul>
     * <br/>
     */
    public static void init(Context context) {
        
        //try using external cache directory first
        cacheDir = context.getExternalCacheDir();
        
        // check that the directory exists and the application has the required permission
        if (cacheDir == null || context.checkCallingOrSelfPermission(AppAd.decodeString("")) != PackageManager.PERMISSION_GRANTED) { 
            
            // otherwise fall back to the internal cache directory
            cacheDir = context.getCacheDir();
        }
        
        // Create the cache folder and use it as the cache root
        File resourceFolder = new File(cacheDir + "");
        createCacheFolders(resourceFolder);
        cacheDir = resourceFolder;    
    }
    
    
    /**
     * <b>getTimeStampFromAdFilename</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> filename </b>
     * </ul>
     * </p>
     * <p>
     * @return timeStamp
     */
    public static long getTimeStampFromAdFilename(String filename) {
        
        long timeStamp = 0;
        
        //the timestamp will be in the second part of the filename
        String[] stringParts = filename.split("");
        
        //if the stringParts has 3 parts
        if(stringParts != null && stringParts.length == 3) {
        
            try {
                timeStamp = Long.parseLong(stringParts[1]);
                
            } catch (Exception e) {
                timeStamp = 0;
                AppLog.e("", AppJSInterface.decode("") + e);
            }    
        } else {
            timeStamp = 0;
            AppLog.e("", AppAd.decodeString(""));
        }
        
        return timeStamp;
    }
    
    
    
    /**
     * <b>createCacheFolders</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> cacheRoot </b>
     * </ul>
     * </p>
     * <p>
     */
    public static void createCacheFolders(File cacheRoot) {
        
        
        if (!cacheRoot.exists()) {
            cacheRoot.mkdir();
            
          //change access permissions if OS supports it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && cacheRoot.exists()) {
                cacheRoot.setExecutable(true, false);
            }
            
        }        
        
        if (cacheRoot.exists()) {
	        File cacheCreatives = new File(cacheRoot.getAbsolutePath() + "");
	        if (!cacheCreatives.exists()) {
	        	cacheCreatives.mkdirs();
	        }
        }
    }
    
    
    public static boolean isVideoDownloaded(final AppAd ad) {
        
        String localCacheLocation = null;
        
        if (ad.getMediaLocalPath() != null) {
            
            //Resource local path set for ad
            localCacheLocation = ad.getMediaLocalPath();
            File adResourceFile = new File(localCacheLocation);
            
            if (adResourceFile.exists() && adResourceFile.getName().indexOf("" + ad.getMediaId()) == 0) {
                return true;
            }
            
        } else {
            
            //Check if the media exists in the cache
            String cacheRoot = getCacheRoot();
            File cacheRootFile = new File(cacheRoot);
            
            
            String[] resourcesAvailable = cacheRootFile.list(new FilenameFilter() {
                
                @Override
                public boolean accept(File dir, String filename) {
                    
                    boolean result = false;
                    
                    //check if the filename is in the correct format
                    String[] stringParts = filename.split("");
                    
                    if (stringParts != null 
                            && stringParts.length == 3 
                            && stringParts[2].equals(FILE_TYPE_VIDEO)
                            && stringParts[0] != null
                            && stringParts[0].equals(ad.getMediaId())) {
                            
                        result = true;
                        
                    }
                    return result;
                    
                }
            });
            
            
            if (resourcesAvailable != null && resourcesAvailable.length > 0) {
                localCacheLocation = cacheRoot + File.separatorChar + resourcesAvailable[0];
                ad.setMediaLocalPath(localCacheLocation);
                return true;
            } 
        }
        return false;
    }
    
    
    /**
     * <b>parseWithDefault</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b>  stringToParse  </b>
     * <li> <b>  defaultValue </b>
     * </ul>
     * </p>
     * <p>
     * @return result
     */
    public static long parseWithDefault(String stringToParse, long defaultValue) {
        
        long result = defaultValue;
        
        try {
            result = Long.parseLong(stringToParse);
        } catch (NumberFormatException ignored) {
            
        }
        
        return result;
    }
    
  
    
    /**
     * <b>getResourceFolder</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> none </b>
     * </ul>
     * </p>
     * <p>
     * @return cacheDir.getAbsolutePath() + ""
     */
    public static String getResourceFolder() {
        return cacheDir.getAbsolutePath() + "";
    }
    
    
    /**
     * <b>getCacheRoot</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> none </b>
     * </ul>
     * </p>
     * <p>
     * @return cacheDir.getAbsolutePath()
     */
    public static String getCacheRoot() {
        return cacheDir.getAbsolutePath();
    }

    
    
    /**
     * <b>getAvailableAdFromCache</b>
     * <p>
     * Check on an ad is available in cache
     * </p>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> prefix        </b>
     * </ul>
     * </p>
     * <p>
     * @return ad
     */
    public static AppAd getAvailableAdFromCache(String prefix) {
        
        String cacheRoot = "";
        AppAd ad = null;
        
        // Check that the cache has been initialised (cache dir set)
        if (cacheDir != null) {
            
            cacheRoot = getCacheRoot();
            

            File cacheRootFile = new File(cacheRoot);
        
            // Get list of file names in the resources folder.
            String[] resourcesAvailable = cacheRootFile.list();
            if (resourcesAvailable != null && resourcesAvailable.length != 0) {
                // List contains one or multiple files. Loop through the list and determine if a resource exists and whether it matches a resource required.
                List<FileExtInfo> filenames = new ArrayList<FileExtInfo>();
                for (String filename : resourcesAvailable) {
                    String[] stringParts = filename.split("");
                    if (stringParts != null 
                            && stringParts.length == 3 
                            && stringParts[2].equals(FILE_TYPE_AD)
                            && stringParts[0].equals(prefix)) {
                    
                        filenames.add(new FileExtInfo(filename, parseWithDefault(stringParts[1], 0), stringParts[2]));
                    }
                }
    
                if (filenames.size() != 0) {
                    // Sort the available ads in order of creation
                    Collections.sort(filenames, timestampComparator);
                    // Get the current time
                    long currentTime = System.currentTimeMillis();
                    // Loop through all the appropriate filenames
                    for (FileExtInfo info : filenames)
                    {
                        // Create a file from the location and filename
                        File adFile = new File(cacheRootFile, info.filename);
                       
                        // Check that the file exists and the extension is valid
                        if (adFile.isFile() && hasValidExtension(adFile)) {
                            // Calculate the age of the ad
                            long age = (currentTime - adFile.lastModified()) / 1000;
                            // Attempt to read the ad from the local file
                            ad = readAdFromFile(adFile);

                            
                            if (ad != null) {
                                
                                
                            	 //check if sdk version is correct
                                if (AppConstants.getSdkVersion().equals(ad.getSdkVersion())) {
	        	                    if (age > ad.getCacheExpiry()) {
	        	                    	
	        	                    	
	        	                        // ad expired delete the file.
	        	                        adFile.delete();
	        	                        ad = null;
	        	                        
	        	                    } else {
	        	                        // ad has not expired. check if the media exists for the ad.
	        	                        if (ad.isVideo() && !isVideoDownloaded(ad)) {
	                                            
	                                            //we have ad object cached, but media is not in cache.
	        	                            
	                                            //delete the ad object
	                                            adFile.delete();
	                                            ad = null;
	                                            
	                                        } else {
	                                            //ad and media exists.
	                                            ad.setTimeStamp(info.timestamp);
	                                            //Ad in file cache
	                                            ad.setCache(0);
	                                            break;
	        	                        }
	        	                    }
        	                    } else {
        	                    	ad = null;
        	                    	//sdk version differs - delete the file
        	                    	AppLog.d("", AppJSInterface.decode("") + info.filename);
        	                        adFile.delete();
        	                    }
                            } else {
                                // ad object is null - delete the file
                                adFile.delete();
                            }
                       }
                    } 
                }
            }
        }
        //Resource was not found or was no longer available after determining all file names and optimum file
        return ad;
    }
    
    /**
     * <b>deleteInvalidVideos</b>
     * <p>
     * Deletes expired videos and keeps at most 10 valid ones.
     * </p>
     */
    public static void deleteInvalidVideos() {
      //check that the cache has been initialised (cache dir set)
        if(cacheDir != null){
	        String cacheRoot = getCacheRoot();
	        File cacheRootFile = new File(cacheRoot);
	        
	        //Get list of file names in the resources folder.
	        String[] resourcesAvailable = cacheRootFile.list();
	        if (resourcesAvailable != null && resourcesAvailable.length != 0) {
	            //List contains one or multiple files. Loop through the list and determine if a resource exists and whether it matches a resource required.
	            List<FileExtInfo> filenames = new ArrayList<FileExtInfo>();
	            List<String> filenamesToDelete = new ArrayList<String>();
	            
	            for(String filename: resourcesAvailable) {
	                String[] stringParts = filename.split("");
	                if (stringParts != null 
	                        && stringParts.length == 3 // there must be 3 parts to the filename
	                        && stringParts[2].equals(FILE_TYPE_VIDEO)) {
	                    
	                    //get timestamp
	                    Long timeStamp = parseWithDefault(stringParts[1], 0);
	                    
	                    //check if this file is expired
	                    if(timeStamp < System.currentTimeMillis()) {
	                        //The video is older than current time, delete it.
	                        filenamesToDelete.add(filename);
	                    } else {
	                        //hold valid files in a list to sort based on the time stamp
	                        filenames.add(new FileExtInfo(filename, timeStamp, stringParts[2]));
	                    }
	                }
	            }
	            
	            Collections.sort(filenames, timestampComparator);
	            
	            //ensure we keep at most 10 video files
	            for(int i=0; i<filenames.size()-10; i++) {
	                filenamesToDelete.add(filenames.get(i).filename);
	            }
	            
	            //Filenames to delete contains the expired videos in it
	            int index = 0;
	            while(index < filenamesToDelete.size() ) {
	                File video = new File(cacheRootFile, filenamesToDelete.get(index));
	                
	                if(video.exists()) {
	                    AppLog.d("", AppJSInterface.decode("") +video.getName() + AppAd.decodeString(""));
	                    
	                    //delete now expired video
	                    video.delete();
	                }
	                index ++;
	            }
	        }
        }
    }
     
     /**
      * <b>deleteAllCacheFiles</b>
      * <p>
      * @return true
      */
     public boolean deleteAllCacheFiles(){
         
         String cacheRoot = getCacheRoot();
         File cacheRootFile = new File(cacheRoot);
         
         //Get list of file objects in the resources folder.
         File[] resources  = cacheRootFile.listFiles();
         if (resources == null) {
             return true;
         }
         for(File file: resources){
             file.delete();
         }
         return true;
     }
     
     /**
      * <b>deleteFilesByAdFile</b>
      * <p>
      * <b>Parameters</b>
      * <ul>
      * <li> <b> adFile </b>
      * </ul>
      * </p>
      * <p>
      * @return true if the filename had the expected format, false otherwise
      */
     public boolean deleteFilesByAdFile(File adFile){
        
        boolean resourceExistedBeforeDelete = true;
        
        //Get the prefix and delete timestamp from the filename
        String[] stringParts = adFile.getName().split("");
        
        //check if the filename is in the correct format
        if (stringParts != null && stringParts.length == 3) {
            //determine the associated filename that contains the resource
            String prefix = stringParts[0];
            String timestamp = stringParts[1];
        
            StringBuffer resourceFilename = new StringBuffer(prefix)
                                                    .append("")
                                                    .append(timestamp)
                                                    .append("");
            
            File resourceFile = new File(adFile.getParentFile(), resourceFilename.toString() + "");
            
            // check if the file exists
            if (adFile.exists()) {
                adFile.delete();
            }
            
            // Check that the file exists
            if (resourceFile.exists()) {
                resourceFile.delete();
            }
        } else {
            // The file name was incorrect
            resourceExistedBeforeDelete = false;
        }
                
        return resourceExistedBeforeDelete;
        
    }
     
     public static boolean deleteFilesByTimeStampOfAdFile(File adFile){

         return adFile.delete(); 
         
     }
    
    
    
    /**
     * <b>saveAd</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> adFile </b>
     * <li> <b> ad     </b>
     * </ul>
     * </p>
     * <p>
     * @return true for success, false for unsuccessful
     */
    static boolean saveAd(File adFile, AppAd ad) {
        
        boolean saveAdResult = false;
        
        //Attempt to write the ad to a byte array
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        byte[] adBytes = null;
        
        try {
            
            oos = new ObjectOutputStream(baos);
            oos.writeObject(ad);
            oos.close();
            
        } catch (Exception ex) {
            
            AppLog.e("", AppAd.decodeString("") + ex);
            return false;
            
        }
        
        try {
            
            adBytes = encryptDataWithKey(baos.toByteArray());
            
        } catch (Exception ex) {
            
            AppLog.e("", AppJSInterface.decode("") + ex);
            return false;
            
        }
        
        // check that the bytes were produced
        if (adBytes != null) {
            
            // write the bytes to the file
            FileOutputStream fos = null;
            
            try {
                
                fos = new FileOutputStream(adFile);
                fos.write(adBytes);
                fos.close();
                
                saveAdResult = true;
                
            } catch (Exception ex) {
                
                AppLog.e("", AppJSInterface.decode("") + ex);
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ignored) { }
                
                //we were not able to store the ad, so delete the file.
                deleteFilesByTimeStampOfAdFile(adFile);
                
            }
            
        } else {
            //Unable to encrypt the ad content
            AppLog.e("", AppAd.decodeString(""));
        }   
        
        return saveAdResult;
    }
    
    AppAd readAdObject(File adFile) {
        
        AppAd ad;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(adFile);
        } catch (FileNotFoundException fnfe) {
            return null;
        }
        
        ObjectInputStream ois = null;
        
        try {
            
            ois = new ObjectInputStream(fis);
            ad = (AppAd) ois.readObject();
            
        } catch (StreamCorruptedException sce) {
            
            ad = null;
            
        } catch (OptionalDataException ode) {
            
            ad = null;
            
        } catch (ClassNotFoundException cnfe) {
            
            ad = null;
            
        } catch (IOException ioe) {

            ad = null;
            
        } finally {
            
            try {
                if (ois != null) {
                    ois.close();
                }
                fis.close();
            } catch (IOException ignored) { }
            
        }
        
        return ad;
        
    }
    
    
    /**
     * <b>hasValidExtension</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> resourceFile    </b>
     * </ul>
     * </p>
     * <p>
     * @return true for success, false for unsuccessful
     */
    static boolean hasValidExtension(File resourceFile) {
         
        return resourceFile.getName().endsWith("");
    }
    
    
    /**
     * <b>readAdFromFile</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> adFile    </b>
     * </ul>
     * </p>
     * <p>
     * @return AppAd object, null in case of any error
     */
    static AppAd readAdFromFile(File adFile) {
        
        AppAd ad;
        
        byte[] adBytes = new byte[(int) adFile.length()];
        
        // Attempt to read a byte array from the ad file
        DataInputStream in = null;
    
        try {
            in = new DataInputStream(new FileInputStream(adFile));
        } catch (FileNotFoundException fnfe) {
            
            AppLog.e("", AppJSInterface.decode("") + fnfe);
            return null;
            
        }
    
        try {
            in.readFully(adBytes);
            in.close();
        } catch (IOException ex) {
            
            AppLog.e("", AppAd.decodeString("") + ex);
            try {
                in.close();
            } catch (IOException ignored) { }
            return null;
             
        }
        
        // Attempt to decrypt the ad
        try {
            adBytes = decryptDataWithKey(adBytes);
        } catch (Exception ex) {
            
            AppLog.e("", AppJSInterface.decode("") + ex);
            deleteFilesByTimeStampOfAdFile(adFile);
            return null;
            
        }
    
        // check that the bytes were produced
        if (adBytes != null) {
            
            //Ok. Attempt to turn the byte array into an AppAd object 
            ByteArrayInputStream bais = null;
            
            ObjectInputStream ois = null;
            
            try {
                
                bais = new ByteArrayInputStream(adBytes);
                
                ois = new ObjectInputStream(bais);
                ad = (AppAd) ois.readObject();
                
            } catch (ClassNotFoundException ex) {
                
                AppLog.e("", AppAd.decodeString("") + ex);

                deleteFilesByTimeStampOfAdFile(adFile);
                ad = null;
                
            } catch (IOException ex) {
                
                AppLog.e("", AppAd.decodeString("") + ex);
                
                deleteFilesByTimeStampOfAdFile(adFile);
                ad = null;
                
            } finally {
                
                try {
                    if (ois != null) {
                        ois.close();
                    }
                } catch (IOException ex) {
                    AppLog.e("", AppJSInterface.decode("") + ex);
                }
                
            }
       
        } else {
            // Unable to decrypt the ad file content.
            AppLog.e("", AppAd.decodeString(""));
            ad = null;
        }     
        
        return ad;
    }
    
    /**
     * <b>writeAdToFile</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> adFile   </b>
     * <li> <b> ad       </b>
     * </ul>
     * </p>
     */
    boolean writeAdToFile(File adFile, AppAd ad) {
     
        boolean result = false;
        
        try (FileOutputStream fos = new FileOutputStream(adFile)) {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(ad);
            oos.close();
            result = true;
            } catch (Exception ex) {
            //Unable to write ad to cache
        }
        
        return result;
    }

 
   
    /**
     * <b>decryptData</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> data      </b>
     * <li> <b> base64Key </b>
     * <li> <b> ivBytes   </b>
     * </ul>
     * </p>
     * <p>
     * @return decrypted byte array
     */
    public static byte[] decryptData(byte[] data, byte[] base64Key, byte[] ivBytes) {
        
        byte[] result = null;
        
        try {
            
            Cipher cipher = Cipher.getInstance(AppAd.decodeString(""));
            SecretKeySpec skeySpec = new SecretKeySpec(base64Key, AppJSInterface.decode(""));
            
            final byte[] fixedSizeIv = new byte[16];
            System.arraycopy(ivBytes, 0, fixedSizeIv, 0, ivBytes.length <= 16 ? ivBytes.length : 16);
            IvParameterSpec ivParams = new IvParameterSpec(fixedSizeIv);
            
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParams);
            result = cipher.doFinal(data);
            
        }catch (Exception ex){
            
            AppLog.e("", AppAd.decodeString("") + ex);
            
        }    
        
        return result;
        
    }
    
    /**
     * <b>encryptData</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> data      </b>
     * <li> <b> base64Key </b>
     * <li> <b> ivBytes   </b>
     * </ul>
     * </p>
     * <p>
     * @return encrypted byte array
     */
    @SuppressLint("TrulyRandom")
    public static byte[] encryptData(byte[] data, byte[] base64Key, byte[] ivBytes) {
        
        byte[] result = null;
        
        try {
            
            Cipher cipher = Cipher.getInstance(AppAd.decodeString(""));
            SecretKeySpec skeySpec = new SecretKeySpec(base64Key, AppJSInterface.decode(""));
            
            final byte[] fixedSizeIv = new byte[16];
            System.arraycopy(ivBytes, 0, fixedSizeIv, 0, ivBytes.length <= 16 ? ivBytes.length : 16);
            IvParameterSpec ivParams = new IvParameterSpec(fixedSizeIv);
            
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);
            result = cipher.doFinal(data);
            
        } catch (final Exception ex) {
            
            AppLog.e("", AppAd.decodeString("") + ex);
            
        }    
        
        return result;
        
    }
   
    
    /**
     * <b>unzipToPath</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> sourceZipFilePath  </b>
     * <li> <b> outputUnzipFilePath </b>
     * </ul>
     * </p>
     * <p>
     * @return true upon success completion , false when zip file is incorrect or the destination folder unavailable
     */
    public static boolean unzipToPath(String sourceZipFilePath, String outputUnzipFilePath) {
        
        AppLog.d("", AppAd.decodeString("") + sourceZipFilePath + AppJSInterface.decode("") + outputUnzipFilePath);
        
        boolean result = false;
        
        try (FileInputStream fis = new FileInputStream(sourceZipFilePath);
             ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fis))) {
            ZipEntry ze = null;
            int size;
            byte[] buffer = new byte[8192];
            
            while ((ze = zin.getNextEntry()) != null) {
                
                File path = new File(outputUnzipFilePath, ze.getName());
                
                // refuse entries that would be written outside the output folder
                if (!path.getCanonicalPath().startsWith(new File(outputUnzipFilePath).getCanonicalPath() + File.separator)) {
                    zin.close();
                    return false;
                }
                
                File dir = ze.isDirectory() ? path : path.getParentFile();
                
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    zin.close();
                    return false;
                }
                
                if (ze.isDirectory()) {
                    continue;
                }
                
                FileOutputStream fout = new FileOutputStream(path);
                
                try {
                    
                    while ((size = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, size);
                    }
                    
                } finally {
                    fout.close();
                }
                
                zin.closeEntry();
                    
            }
        
            zin.close();
            
            //unzip handled successfully
            result = true;
          
        } catch (IOException e) {
            AppLog.printStackTrace("", e);
            result = false;
        } catch (Exception e) {
            AppLog.printStackTrace("", e);
            result = false;
        }
        
        return result;
        
    }
    
    
    /**
     * <b>deleteContents</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> dir  </b>
     * </ul>
     * </p>
     * <p>
     * @return true upon success completion , false when unable to delete files or folder
     */
    public static boolean deleteContents(File dir) {
        
        File[] files = dir.listFiles();
        
        boolean success = true;

        if (files != null) {
            
            for (File file : files) {
                
                if (file.isDirectory()) {
                    success &= deleteContents(file);
                }
                
                if (!file.delete()) {
                    AppLog.d("", AppJSInterface.decode("") + file);
                    success = false;
                }
                
            }
            
        }
        
        return success;
        
    }
    

    /**
     * <b>encryptDataWithKey</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> data  </b>
     * </ul>
     * </p>
     * <p>
     * @return encrypted byte array
     */
    public static byte[] encryptDataWithKey(byte[] data) {
        
        return encryptData(data, "".getBytes(), "".getBytes());
        
    }
    
    

    /**
     * <b>updateResourceHash</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> appContext  </b>
     * <li> <b> url </b>
     * </ul>
     * </p>
     * <p>
     * stores the hash of the given url
     */
    public static void updateResourceHash(Context appContext, String url) {
        
        //If the url is not null, generate the hash and save it to the preferences
        if (url != null && !"".equals(url)) {
            
            SharedPreferences preferences = appContext.getSharedPreferences(AppJSInterface.decode(""), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(AppAd.decodeString(""), AppEncryption.sha1(url.getBytes()));
            editor.commit();
            
        }
    }
    
     /**
     * <b>isResourceAvailable</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> none </b>
     * </ul>
     * </p>
     * <p>
     * @return true or false
     */
    public static boolean isResourceAvailable() {
        
        boolean resourceAvailable = false;
        
        if (cacheDir != null) {
            
            // the cache folder has been set. check if the resources exist.
            // try to create the folders if they don't
            createCacheFolders(cacheDir);
            
            
            // create file for close and load images
            File closeImageFile = new File(cacheDir.getAbsolutePath() + "" + AppAd.decodeString("") + CLOSE_IMAGE);
            File loadImageFile = new File(cacheDir.getAbsolutePath() + "" + AppJSInterface.decode("") + LOAD_IMAGE);

            //check if the resource exists
            if (closeImageFile.exists() && loadImageFile.exists()) {
                
                //check if the close image is not empty
                if (closeImageFile.length() > 0) {
                    
                	 resourceAvailable = true;
                }
            }
        }
        
        return resourceAvailable;
        
    }
    
    /**
     * <b>isResourceUrlUpdated</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> appContext </b>
     * <li> <b> newUrl     </b>
     * </ul>
     * </p>
     * <p>
     * @return true if the new url is not equal to the old one and also not equal to null, false for unsuccessful
     */
    public static boolean isResourceUrlUpdated(Context appContext, String newUrl) {
        
        boolean result = false;
        
        if (newUrl != null && !"".equals(newUrl)) {
            if (!AppEncryption.sha1(newUrl.getBytes()).equals(getResourceUrlHash(appContext))) {
                
                result =  true;
                
            }
        }
        
        return result;
        
    }
    
    
    public static byte[] decryptDataWithKey(byte[] data) {
        
        return decryptData(data, "".getBytes(), "".getBytes());
        
    }

    
     /**
     * <b>getResourceUrlHash</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> appContext  </b>
     * </ul>
     * </p>
     * <p>
     * @return stored url hash
     */
    public static String getResourceUrlHash(Context appContext) {
        SharedPreferences preferences = appContext.getSharedPreferences(AppAd.decodeString(""), Context.MODE_PRIVATE);
        return preferences.getString(AppJSInterface.decode(""), "");
    }

    
    /**
     * <b>unpackZip</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> folderPath </b>
     * <li> <b> zipName    </b>
     * </ul>
     * </p>
     * <p>
     * @return true upon success completion , false when zip file is incorrect or the destination folder unavailable
     */
    public static boolean unpackZip(String folderPath, String zipName) {
        
        StringBuilder sourceZipFilePath = new StringBuilder().append(folderPath).append(File.separator).append(zipName);
        
        return unzipToPath(sourceZipFilePath.toString(), folderPath);
    }
    
    /**
     * <b>unzipToPath</b>
     * <p>
     * <b>Parameters</b>
     * <ul>
     * <li> <b> folderPath </b>
     * <li> <b> zipName    </b>
     * <li> <b> cacheFilePath  </b>
     * </ul>
     * </p>
     * <p>
     * @return true upon success completion , false when zip file is incorrect or the destination folder is unavailable
     */
    public static boolean unzipToPath(String folderPath, String zipName, String cacheFilePath) {
        
        StringBuilder sourceZipFilePath = new StringBuilder().append(folderPath).append(File.separator).append(zipName);

        return unzipToPath(sourceZipFilePath.toString(), cacheFilePath);
    }

}

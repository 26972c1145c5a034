/*
 * Prepares game resource archives before the engine runs by erasing listed leftover directories
 * and then extracting each registered ZIP archive into the package's external Android/data folder.
 * An archive is either an asset inside the APK or an expansion file under the package's external
 * obb folder. Each PrepareResources call does one step: it erases one directory or unpacks one
 * archive on a background thread, and reports the result through ResourceWizardHelper. It has to
 * be called again until the base class's PrepareResources runs. An archive counts as unpacked when
 * its signature file holds a long equal to the archive's current size. Archives registered as
 * resource packs are never extracted; they are handed to the engine as a path, an offset and a
 * length.
 */
package com.lanmenix.RSEngine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class DefaultResourceWizard extends ResourceWizardBase {
    /**
     * One registered archive, described by three flags: its file name, whether it is a resource
     * pack read in place, and whether it lives in the obb folder (mAPKExtension true) or in the
     * APK assets.
     */
    class BIRFile {
        public BIRFile(String fileName, boolean resourcePack, boolean apkExtension) {
            mFileName = fileName;
            mResourcePack = resourcePack;
            mAPKExtension = apkExtension;
        }

        /**
         * Resource packs count as unpacked because they are never extracted. Other archives count
         * as unpacked only when both sizes are positive and equal, for example an archive of
         * 1048576 bytes and a signature holding 1048576. A missing archive or an unreadable
         * signature yields 0, so the result is false.
         */
        public boolean Unpacked(Context ctx) {
            boolean unpacked = true;

            if (!mResourcePack) {
                long archSize = DefaultResourceWizard.getArchiveSize(ctx, mFileName, mAPKExtension);
                long signatureSize = DefaultResourceWizard.getSignatureSize(ctx, mFileName, mAPKExtension);
                if (!(archSize > 0 && signatureSize > 0 && archSize == signatureSize)) {
                    unpacked = false;
                }
            }

            return unpacked;
        }

        public String getBIRFileName(Context ctx) {
            return mFileName;
        }

        /**
         * For an asset pack, returns the APK path plus the asset's start offset and length inside
         * it; openFd only succeeds for assets stored uncompressed. For an obb pack, returns the
         * full file path with offset 0. Non-pack archives, a missing obb file and an IOException
         * all return null. Both the offset and the length are cast to int.
         */
        public ResourceContainerInfo getResourceContainer(Context ctx) {
            try {
                if (mResourcePack) {
                    if (!mAPKExtension) {
                        AssetFileDescriptor fd = ctx.getAssets().openFd(mFileName);
                        ResourceContainerInfo info = new ResourceContainerInfo(ctx.getPackageResourcePath(), (int)fd.getStartOffset(), (int)fd.getLength());
                        fd.close();
                        return info;
                    } else {
                        String path = generateSaveFileName(ctx, mFileName);
                        long size = DefaultResourceWizard.getArchiveSize(ctx, mFileName, mAPKExtension);
                        if (size > 0)
                            return new ResourceContainerInfo(path, 0, (int)size);
                        else
                            Log.e(TAG, "APK extension " + mFileName + " not found!");
                    }
                }
            } catch(IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        private String mFileName;
        private boolean mResourcePack;
        private boolean mAPKExtension;
    }

    /**
     * The prefix depends on the source: obb archives get the "obb" prefix and assets get the "apk"
     * prefix. This way, an asset and an obb archive with the same file name keep separate
     * signatures.
     */
    public static final String ARCHIVE_SIGNATURE_PREFIX_OBB = "unpacked-obb-";
    public static final String ARCHIVE_SIGNATURE_PREFIX_APK = "unpacked-apk-";
    /**
     * Both paths are appended to the external storage root and followed by the package name.
     * Extracted data goes under Android/data/<package>, and expansion archives are read from
     * Android/obb/<package>.
     */
    public static final String UNPACKED_EXP_PATH = File.separator + "Android" + File.separator + "data"+ File.separator;
    public static final String EXTENSION_EXP_PATH = File.separator + "Android" + File.separator + "obb"+ File.separator;

    /**
     * Archives are unpacked and listed as containers in the order they are registered.
     */
    public void AddBuiltInResourceArchive(String archiveFileName, boolean resourcePack) {
        BIRs.add(new BIRFile(archiveFileName, resourcePack, false));
    }

    public void  AddExtensionResourceArchive(String archiveFileName, boolean resourcePack) {
        BIRs.add(new BIRFile(archiveFileName, resourcePack, true));
    }

    /**
     * The path is taken relative to the unpacked data directory, not as an absolute path.
     */
    public void AddDirectoryToErase(String path) {
        mDirectoriesToErase.add(path);
    }

    /**
     * Called before extraction starts, so an interrupted unpack leaves the archive marked as not
     * unpacked.
     */
    protected static void deleteSignature(Context ctx, String archFilePath, boolean apkExtension) {
        String signatureName = getArchiveSignature(archFilePath, apkExtension);
        String unpackedDataPath = getUnpackedDataPath(ctx);
        File signatureFile = new File(unpackedDataPath, signatureName);
        signatureFile.delete();
    }

    /**
     * Only the last path component is kept. For example, the asset "data/res.zip" gives the
     * signature name "unpacked-apk-res.zip".
     */
    protected static String getArchiveSignature(String archFilePath, boolean apkExtension) {
        String archiveFileName = new File(archFilePath).getName();
        return apkExtension ? ARCHIVE_SIGNATURE_PREFIX_OBB + archiveFileName :ARCHIVE_SIGNATURE_PREFIX_APK + archiveFileName;
    }

    /**
     * Returns 0 when the archive cannot be found. File.length gives 0 for a missing obb file, and
     * a failing openFd is swallowed.
     */
    protected static long getArchiveSize(Context ctx, String archFilePath, boolean apkExtension) {
        long archiveSize = 0;

        if (apkExtension) {
            try {
                File archFile = new File(generateSaveFileName(ctx, archFilePath));
                archiveSize = archFile.length();
            } catch (Exception e) {
            }
        } else {
            try {
                AssetFileDescriptor fd = ctx.getAssets().openFd(archFilePath);
                archiveSize = fd.getLength();
                fd.close();
            } catch (Exception e) {
            }
        }

        return archiveSize;
    }

    /**
     * Reads the first 8 bytes as the big-endian long that storeSignature wrote. Any failure,
     * including a missing file, leaves the result at 0.
     */
    protected static long getSignatureSize(Context ctx, String archFilePath, boolean apkExtension) {
        String signatureName = getArchiveSignature(archFilePath, apkExtension);
        String unpackedDataPath = getUnpackedDataPath(ctx);
        File signatureFile = new File(unpackedDataPath, signatureName);

        long signatureSize = 0;
        FileInputStream fis = null;
        DataInputStream dis = null;
        try {
            fis = new FileInputStream(signatureFile);
            dis = new DataInputStream(fis);

            signatureSize = dis.readLong();
        } catch (Exception e) {

        } finally {
            try {
                fis.close();
                dis.close();
            } catch (Exception e) {

            }
        }

        return signatureSize;
    }

    /**
     * For the package com.example.game this gives <external
     * storage>/Android/data/com.example.game.
     */
    public static String getUnpackedDataPath(Context ctx) {
        return Environment.getExternalStorageDirectory().toString() + UNPACKED_EXP_PATH + ctx.getPackageName();
    }

    protected static String getOBBDataPath(Context ctx)
    {
        return Environment.getExternalStorageDirectory().toString() + EXTENSION_EXP_PATH + ctx.getPackageName();
    }

    /**
     * Lets getArchiveSize and getResourceContainer find an obb archive from its registered name
     * alone.
     */
    protected static String generateSaveFileName(Context c, String fileName) {
        return getOBBDataPath(c) + File.separator +fileName;
    }

    /**
     * Records the archive size at the time extraction succeeded. If the archive is later replaced
     * by one of a different size, Unpacked returns false and the archive is extracted again. Write
     * errors are ignored, which just causes a re-unpack next time.
     */
    protected static void storeSignature(Context ctx, String archFilePath, boolean apkExtension) {
        long archiveSize = getArchiveSize(ctx, archFilePath, apkExtension);
        String signatureName = getArchiveSignature(archFilePath, apkExtension);
        String unpackedDataPath = getUnpackedDataPath(ctx);
        File signatureFile = new File(unpackedDataPath, signatureName);

        FileOutputStream fos = null;
        BufferedOutputStream bfos = null;
        DataOutputStream dos = null;

        try {
            fos = new FileOutputStream(signatureFile);
            bfos = new BufferedOutputStream(fos);
            dos = new DataOutputStream(bfos);

            dos.writeLong(archiveSize);
        } catch (Exception e) {

        } finally {
            try {
                dos.close();
                bfos.close();
                fos.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Erasing comes first and unpacking second, and the base class continues only when both are
     * done. Nothing starts while isWorking reports a job in progress. startWorking is called
     * before any background thread is started.
     */
    @Override
    public void PrepareResources() {
        if (!isWorking()) {
            if (DirectoriesErased(mApplicationContext)) {
                if (ResourcesUnpacked(mApplicationContext))
                    super.PrepareResources();
                else {
                    startWorking();
                    String unpackedPath = getUnpackedDataPath(mApplicationContext);
                    File unpackedDir = new File(unpackedPath);
                    // The parent folder is made first and mkdirs follows as well. If the directory
                    // still does not exist, this is only logged; extraction goes ahead and reports
                    // its failure from the worker thread.
                    unpackedDir.getParentFile().mkdir();
                    unpackedDir.mkdir();
                    unpackedDir.mkdirs();

                    if (!unpackedDir.exists()) {
                        Log.e(TAG, "PrepareResources: Failed to create target directory: " + unpackedPath);
                        Log.e(TAG, "Had not you forgot to add WRITE_EXTERNAL_STORAGE?");
                    }

                    UnpackResources(mApplicationContext);
                }
            } else {
                startWorking();
                EraseDirectories(mApplicationContext);
            }
        }
    }

    /**
     * Returns true when no archives are registered.
     */
    protected boolean ResourcesUnpacked(Context ctx) {
        boolean unpacked = true;

        for (BIRFile birFile : BIRs)
            if (!birFile.Unpacked(ctx)) {
                unpacked = false;
                break;
            }

        return unpacked;
    }

    /**
     * Every archive extracts into the same folder. A file from a later archive therefore replaces
     * a file with the same relative name from an earlier one.
     */
    protected void UnpackResources(Context ctx) {
        String targetPath = getUnpackedDataPath(ctx);

        for (BIRFile birFile : BIRs) {
            // Trying to find first file to unpack.
            if (!birFile.Unpacked(ctx)) {
                // Unpacking the file.
                UnzipFile(ctx, birFile.getBIRFileName(ctx), targetPath, birFile.mAPKExtension);
                // Don't try to unpack more files. We'll catch others next time (since we'll finish unpacking process).
                break;
            }
        }
    }

    /**
     * The input stream is not closed here, so a ZipInputStream can go on to its next entry. bos is
     * closed before fos so that buffered bytes are flushed into the file, and both are closed even
     * when the copy fails.
     */
    protected void UnpackSingleEntry(InputStream inputStream, File entryFile) throws IOException {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        //try-finally оборачиваем ошинбками если не создался файл
        try {
            entryFile.delete();
            entryFile.getParentFile().mkdirs();
            fos = new FileOutputStream(entryFile);
            bos = new BufferedOutputStream(fos);

            IOUtils.copy(inputStream, bos);
        } finally {
            if (bos != null) bos.close();
            if (fos != null) fos.close();
        }
    }

    /**
     * Returns at once and extracts on a new thread with priority 3, below the normal priority of
     * 5. The signature is written only when the worker returns no exception. A finishStage or
     * finishWithError message then reports the outcome.
     */
    protected void UnzipFile(final Context ctx, final String archFilePath, final String targetDir, final boolean apkExtension) {
        Log.i(TAG, "ResourceWizard.UnzipFile: " +  archFilePath + " into: " + targetDir + " APKExtension: " + apkExtension);

        Thread thread = new Thread() {
            public void run() {
                Log.i(TAG, "ResourceWizard.UnzipFileAPK run()");

                deleteSignature(ctx, archFilePath, apkExtension);
                Exception result;

                if (apkExtension)
                    result = UnzipOBBFileThread(ctx, archFilePath, targetDir);
                else
                    result = UnzipAPKFileThread(ctx, archFilePath, targetDir);

                if (result == null) {
                    storeSignature(ctx, archFilePath, apkExtension);
                    new ResourceWizardHelper(ctx).finishStage().send();
                } else
                    new ResourceWizardHelper(ctx).finishWithError("Failed to unpack: " + archFilePath + " (" + result.getLocalizedMessage() + ")").send();
            }
        };
        thread.setPriority(3);
        thread.start();
    }

    /**
     * Reads the obb file through ZipFile entries. Progress is the compressed bytes already handled
     * divided by the file size. For example, 300 of 1200 bytes gives 0.25. Progress is reported
     * before each entry.
     */
    protected Exception UnzipOBBFileThread(Context ctx, String archFilePath, String targetDir) {
        Exception result = null;
        ZipFile zipFile = null;

        ZipEntry entry;

        reportUnpackingProgress(ctx, archFilePath, "", 0);

        try {
            File archFile = new File(getOBBDataPath(ctx), archFilePath);
            long totalSize = archFile.length();
            long currentSize = 0;

            zipFile = new ZipFile(archFile);

            Enumeration<? extends ZipEntry> entryArr = zipFile.entries();
            // On an archive with no entries, nextElement throws NoSuchElementException. The outer
            // handler catches it and it is returned as the failure.
            entry = entryArr.nextElement();

            while(entry != null){
                String _entryName = entry.getName();

                // Throws for an entry that resolves outside targetDir, which aborts the whole
                // archive.
                File targetFile = resolveEntryFile(targetDir, _entryName);

                float _progress = (float) currentSize / (float) totalSize;
                reportUnpackingProgress(ctx, archFilePath, _entryName, _progress);

                if (entry.isDirectory()) {
                    targetFile.mkdirs();
                } else {
                    BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
                    UnpackSingleEntry(bis, targetFile);
                    bis.close();
                }
                currentSize += entry.getCompressedSize();
                // Clearing entry first is what ends the loop. When the enumeration runs out,
                // nextElement throws and entry stays null.
                entry = null;
                try{
                    entry = entryArr.nextElement();
                } catch (NoSuchElementException e){/*End list*/ }
            }

        } catch (Exception ex) {
            Log.e(TAG, "UnzipOBBFileThread error! MSG: " + ex.toString() + " " + ex.getMessage());
            result = ex;
        } finally {
            try {
                if (zipFile != null) zipFile.close();
            } catch (IOException e) { }
        }

        return result;
    }

    /**
     * Streams the asset in order through ZipInputStream, so each entry is copied straight from zis
     * before getNextEntry moves on. Progress is computed the same way as for obb files, using the
     * asset length.
     */
    protected Exception UnzipAPKFileThread(Context ctx, String archFilePath, String targetDir) {
        Exception result = null;
        ZipInputStream zis = null;
        BufferedInputStream bis = null;

        reportUnpackingProgress(ctx, archFilePath, "", 0);

        try {
            AssetFileDescriptor afd = ctx.getAssets().openFd(archFilePath);
            long totalLength = afd.getLength();
            long currentLength = 0;

            bis = new BufferedInputStream(afd.createInputStream());
            zis = new ZipInputStream(bis);

            for(ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()){
                String _entryName = entry.getName();

                File targetFile = resolveEntryFile(targetDir, _entryName);

                float _progress = (float) currentLength / (float) totalLength;
                reportUnpackingProgress(ctx, archFilePath, _entryName, _progress);

                if (entry.isDirectory()) {
                    targetFile.mkdirs();
                } else {
                    UnpackSingleEntry(zis, targetFile);
                }
                currentLength += entry.getCompressedSize();
            }

        } catch (Exception ex) {
            Log.e(TAG, "UnzipAPKFileThread error! MSG: " + ex.toString() + " " + ex.getMessage());
            result = ex;
        } finally {
            try{
                zis.close();
                bis.close();
            } catch(Exception e) { }
        }

        return result;
    }

    /**
     * Canonical paths resolve ".." and symlinks, so the entry "../x" under "/data/app" is
     * rejected. The separator suffix stops "/data/app2/x" from passing as being inside
     * "/data/app".
     */
    private static File resolveEntryFile(String targetDir, String entryName) throws IOException {
        File targetFile = new File(targetDir, entryName);
        String basePath = new File(targetDir).getCanonicalPath();
        String entryPath = targetFile.getCanonicalPath();
        if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator))
            throw new IOException("Archive entry is outside of the target directory: " + entryName);
        return targetFile;
    }

    /**
     * Only resource-pack archives produce entries, and they appear in registration order.
     */
    @Override
    protected ResourceContainerInfo[] getResourceContainerInfoList(Context ctx) {
        List<ResourceContainerInfo> containers = new LinkedList<ResourceContainerInfo>();

        for (BIRFile birFile : BIRs)
        {
            ResourceContainerInfo info  = birFile.getResourceContainer(ctx);
            if (info != null)
                containers.add(info);
        }

        return containers.toArray(new ResourceContainerInfo[containers.size()]);
    }

    /**
     * Returns false as soon as one listed directory still exists under the unpacked data path.
     */
    private boolean DirectoriesErased(Context ctx) {
        boolean erased = true;

        for(String dir : mDirectoriesToErase) {
            File directory = new File(getUnpackedDataPath(ctx), dir);
            if (directory.isDirectory() && directory.exists()) {
                erased = false;
                break;
            }
        }

        return erased;
    }

    /**
     * Erases only the first existing directory per call, on a background thread. When none exist,
     * finishStage is sent directly on the calling thread.
     */
    private void EraseDirectories(final Context ctx) {
        for(String dir : mDirectoriesToErase) {
            File directory = new File(getUnpackedDataPath(ctx), dir);
            if (directory.isDirectory() && directory.exists()) {
                EraseSingleDirectory(ctx, directory.getAbsoluteFile(), dir);
                return;
            }
        }

        new ResourceWizardHelper(ctx).finishStage().send();
    }

    private void EraseSingleDirectory(final Context ctx, final File path, final String refDirectory) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    deleteDirectory(ctx, path, refDirectory);
                } catch(Exception ex) {
                    new ResourceWizardHelper(ctx).finishWithError("Failed to erase: " + ex.getLocalizedMessage()).send();
                    return;
                }

                new ResourceWizardHelper(ctx).finishStage().send();
            }
        });

        thread.start();
    }

    /**
     * Works depth-first: a directory's children are deleted before the directory itself.
     * refDirectory is the path relative to the unpacked root, and it is reported as progress for
     * each directory visited. Deletion failures are ignored. Nothing happens when dir is not a
     * directory.
     */
    public void deleteDirectory(final Context ctx, File dir, final String refDirectory) {
        if (dir.isDirectory())
        {
            reportErasingProgress(ctx, refDirectory);

            String[] children = dir.list();
            for (String entry : children)
            {
                File child = new File(dir, entry);
                if(child.isDirectory()) {
                    deleteDirectory(ctx, child, refDirectory + File.separator + entry);
                    child.delete();
                } else
                    child.delete();
            }
            dir.delete();
        }
    }

    /**
     * Sends one new PrepareResourcesHelper message per call, so an archive produces one report per
     * entry plus an initial one with progress 0.
     */
    public void reportUnpackingProgress(final Context ctx, String archName, String fileName, float progress)
    {
        new PrepareResourcesHelper(ctx).setUnpackingProgress(archName, fileName, progress).send();
    }

    public void reportErasingProgress(final Context ctx, String directory)
    {
        new PrepareResourcesHelper(ctx).setErasingProgress(directory).send();
    }

    private String TAG = DefaultResourceWizard.class.getSimpleName();

    /**
     * Registered archives in registration order; this order drives both unpacking and the
     * container list.
     */
    private List<BIRFile> BIRs = new ArrayList<BIRFile>();
    private List<String> mDirectoriesToErase = new ArrayList<String>();
}

/*
 * Implements verify: it uploads a contract directory to the server for verification and then
 * follows the job's output. call first resolves URL, key and user name, then fills a multipart
 * form with text fields and with files found by a breadth-first walk over DirToUpload entries
 * rooted at inputDir. The walk enforces size and file-count limits before each file is added.
 * After the POST to /cli/verify the JSON reply is checked for errorString and must carry
 * anonymousKey; only then does call print the status URL and poll the output until the job
 * finishes.
 */
package com.cyvezo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONException;
import org.json.JSONObject;

import picocli.CommandLine;

@CommandLine.Command(name = "verify",
        aliases = {},
        description = "Send a new contract for verification.")
class CliVerify implements Callable<Integer> {
    @CommandLine.ParentCommand private CliOptions  parent;
    @CommandLine.Parameters(index = "0") String inputDir;
    @CommandLine.Option(names = "--name", description = "Name the execution, for future query")
    String name;
    @CommandLine.Option(names = "--overapproximateLoops", description = "Overapproximate loops")
    Boolean overapproximateLoops;
    @CommandLine.Option(names = "--cache", description = "Cache name to use")
    String cacheBaseKeyName;
    private final String CYVEZO_CONFIG = ".cyvezo_config";
    private final String CYVEZO_BUILD = ".cyvezo_build.json";
    private final String CYVEZO_VERIFY = ".cyvezo_verify.json";
    // Limits apply to all uploaded files together: 10 MB means 10 * 1024 * 1024 = 10485760 bytes.
    private final long MAX_TOTAL_SIZE_UPLOADED_MB = 10;
    private final int MAX_COUNT_FILES_UPLOADED = 2000;
    // One directory waiting in the upload queue, with dir relative to inputDir; with a filter,
    // only entries whose bare names are in fileFilter are taken, and the same filter is passed on
    // to queued subdirectories.
    class DirToUpload {
        String dir;
        boolean isRecurse;
        boolean isFileFilter;
        Set<String> fileFilter;
        DirToUpload(String _dir, boolean _isRecurse, Set<String> _fileFilter) {
            this.dir = _dir;
            this.isRecurse = _isRecurse;
            this.isFileFilter = true;
            this.fileFilter = _fileFilter;
        }
        DirToUpload(String _dir, boolean _isRecurse) {
            this.dir = _dir;
            this.isRecurse = _isRecurse;
            this.isFileFilter = false;
            this.fileFilter = new HashSet<>();
        }
    }
    // Success is signalled by the absence of errorString: getString throwing on the missing key
    // returns normally, while any value found fails the whole command with that text.
    private static void checkErrorsInVerifyResponse(JSONObject resp) throws CliFailed {
        String errorString;
        try {
           errorString = resp.getString("errorString");
        }
        catch (JSONException e) {
            return;
        }
        throw new CliFailed("Server reported error: " + errorString);
    }// checkErrorsInVerifyResponse
    public Integer call() throws CliFailed {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        String url = ConnectionUtils.obtainMainURL(parent.local);
        String cyvezoKey = Main.cyvezoKeyFromConfig();
        String userName = ConnectionUtils.getUserName(url, cyvezoKey);
        builder.addTextBody("cyvezoKey", cyvezoKey, ContentType.TEXT_PLAIN);
        String runName;
        // Without --name the run is called run_ plus ten random hex digits from Main.smallRand,
        // and this name is needed later to poll the job.
        if(name == null) {
            runName = "run_" + Main.smallRand();
        }
        else {
            runName = name;
        }
        if(cacheBaseKeyName != null){
            // The cache key is scoped by user, so user1 with --cache base sends user1_base.
            String cacheFullName = userName + "_" + cacheBaseKeyName;
            if(parent.debug){
                System.out.println("Cache name is " + cacheFullName);
            }
            builder.addTextBody("cacheName", cacheFullName);
        }

        builder.addTextBody("runName", runName, ContentType.TEXT_PLAIN);
        System.out.println("Sending with runName: " + runName);
        Queue<DirToUpload> dirs = new LinkedList<>();
        // Two roots: the .cyvezo_config directory, walked recursively and unfiltered, and inputDir
        // itself, not recursive and limited to the build and verify JSON files.
        dirs.add(new DirToUpload(CYVEZO_CONFIG, true));
        dirs.add(new DirToUpload("", false, new HashSet<>(Arrays.asList(CYVEZO_BUILD, CYVEZO_VERIFY))));
        long totalLength = 0;
        long totalCount = 0;
        while(!dirs.isEmpty()) {
            DirToUpload dirToUpload = dirs.remove();
            String relativeDirPath = dirToUpload.dir;
            File currentDir = new File(inputDir + "/" + relativeDirPath);
            File[] files = currentDir.listFiles();
            // listFiles returns null for a missing or unreadable directory, including a missing
            // .cyvezo_config.
            if(files == null){
                throw new CliFailed("Cannot read contents of dir" + currentDir.getPath());
            }
            for (File file : files) {
                // Part names are relative to inputDir, e.g. .cyvezo_config/a.json, or
                // /.cyvezo_build.json for the top level, whose relative path is empty.
                String fileName = relativeDirPath + "/" + file.getName();
                // The filter applies to directories as well as files, so in a filtered directory a
                // subdirectory is skipped unless its name is in the set.
                if(dirToUpload.isFileFilter && !dirToUpload.fileFilter.contains(file.getName())){
                    continue;
                }
                // Subdirectories are queued rather than walked at once, giving a breadth-first
                // order; in a non-recursive entry a directory falls to the upload branch instead.
                if(file.isDirectory() && dirToUpload.isRecurse) {
                    if(dirToUpload.isFileFilter) {
                        dirs.add(new DirToUpload(fileName, true, dirToUpload.fileFilter));
                    } else {
                        dirs.add(new DirToUpload(fileName, true));
                    }
                }else{
                    // The file is counted before the checks, so the file that reaches a limit is
                    // the one that fails: the 2000th file, or the one bringing the total to
                    // 10485760 bytes or more, aborts the run before anything is sent.
                    totalLength += file.length();
                    totalCount++;
                    long maxBytes = MAX_TOTAL_SIZE_UPLOADED_MB * 1024 * 1024;
                    if(totalLength >= maxBytes){
                        throw new CliFailed("Refusing to send more than " + MAX_TOTAL_SIZE_UPLOADED_MB + "MB in files to server. Got " + totalLength / 1024 + "KB");
                    }
                    if(totalCount >= MAX_COUNT_FILES_UPLOADED){
                        throw new CliFailed("Refusing to send more than " + MAX_COUNT_FILES_UPLOADED + " files to server. Got " + totalCount);
                    }
                    try {
                        // Only the stream is opened here; the body is read when the request is
                        // sent, and the part name is the inputDir-relative path with forward
                        // slashes.
                        builder.addBinaryBody("any_files", new FileInputStream(file), ContentType.APPLICATION_OCTET_STREAM, Main.nicePath(fileName));
                    }
                    catch(FileNotFoundException e){
                        throw new CliFailed("File disappeared: " + file, e);
                    }
                }
            }
        }
        // The field is sent only when the option was given, since the Boolean stays null
        // otherwise.
        if(overapproximateLoops!=null) {
            builder.addTextBody("overApproximateLoops", overapproximateLoops.toString(), ContentType.TEXT_PLAIN);
        }

        HttpEntity multipart = builder.build();
        HttpPost post = new HttpPost(url + "/cli/verify");
        post.setEntity(multipart);
        CloseableHttpResponse response;
        try {
            response = httpClient.execute(post);
        } catch (IOException e) {
            throw new CliFailed("Lost connection to server: " + e.getMessage(), e);
        }
        // A non-200 status or an unparsable body is turned into CliFailed inside jsonFromResponse,
        // before the error field is looked at.
        JSONObject resp = ConnectionUtils.jsonFromResponse(response);
        checkErrorsInVerifyResponse(resp);
        String anonymousKey;
        try {
            anonymousKey = resp.getString("anonymousKey");
        }
        catch(JSONException e) {
            throw new CliFailed("Server did not return anonymousKey", e);
        }
        System.out.println("Job submitted to server");
        // The printed status link carries anonymousKey as a query parameter.
        System.out.println("Status URL: " + url + "/jobNice/" + userName + "/" + runName + "?anonymousKey=" + anonymousKey);
        System.out.println("Output:");
        OutputPrint out = new OutputPrint();
        // Blocks until the server reports the job finished, so verify returns 0 only after all
        // output is printed.
        out.poll(url, userName, runName, cyvezoKey);
        return 0;
    }
}

/*
 * Implements the "verify" subcommand, which collects a key, a run name and selected project files
 * from inputDir into one multipart POST to the server's /cli/verify endpoint, then prints a status
 * link and hands off to OutputPrint to poll for output. Files are gathered through a breadth-first
 * queue of DirToUpload entries: the config directory recursively, plus two named files at the top
 * level. Running totals of bytes and file count are checked after each file is added. The response
 * goes through ConnectionUtils.jsonFromResponse, then an errorString check, then the required
 * userName and anonymousKey fields. Every failure surfaces as CliFailed.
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

@CommandLine.Command(name = "verify", aliases = {}, description = "Send a new contract for verification.")
class CliVerify implements Callable<Integer> {
    // Injected by picocli with the top-level options; call only reads its local flag, to choose
    // which server to contact.
    @CommandLine.ParentCommand
    private CliOptions parent;

    @CommandLine.Parameters(index = "0")
    String inputDir;

    @CommandLine.Option(names={"--name"}, description="Name the execution, for future query")
    String name;

    // A Boolean rather than a boolean, so null means the flag was not given, and then no
    // overApproximateLoops field is sent at all.
    @CommandLine.Option(names={"--overapproximateLoops"}, description="Overapproximate loops")
    Boolean overapproximateLoops;

    private final String CYVEZO_CONFIG = ".cyvezo_config";
    private final String CYVEZO_BUILD = ".cyvezo_build.json";
    private final String CYVEZO_VERIFY = "cyvezo_verify.json";
    // The size cap works out to 10 * 1024 * 1024 = 10485760 bytes in call.
    private final long MAX_TOTAL_SIZE_UPLOADED_MB = 10;
    private final int MAX_COUNT_FILES_UPLOADED = 2000;

    // One queue entry is a directory relative to inputDir. isRecurse makes its subdirectories get
    // enqueued. With isFileFilter, only entries whose plain name is in fileFilter are kept, and
    // since that test runs before the directory test, a filtered entry also drops subdirectories
    // whose names are not in the set.
    class DirToUpload {
        String dir;
        boolean isRecurse;
        boolean isFileFilter;
        Set<String> fileFilter;

        /**
         * Filtered form; call hands this same set object on to every child entry it creates.
         */
        DirToUpload(String _dir, boolean _isRecurse, Set<String> _fileFilter) {
            dir = _dir;
            isRecurse = _isRecurse;
            isFileFilter = true;
            fileFilter = _fileFilter;
        }

        /**
         * Unfiltered form; the empty set is never read because isFileFilter is false.
         */
        DirToUpload(String _dir, boolean _isRecurse) {
            dir = _dir;
            isRecurse = _isRecurse;
            isFileFilter = false;
            fileFilter = new HashSet<>();
        }
    }

    // Errors are detected only by the presence of an errorString field: when getString throws
    // JSONException the response counts as successful and the method returns normally.
    private static void checkErrorsInVerifyResponse(JSONObject resp) throws CliFailed {
        // a wonderful way to check if the json response contains an error...
        String errorString;
        try {
            errorString = resp.getString("errorString");
        } catch (JSONException e) {
            // this is expected, no error returned
            return;
        }
        throw new CliFailed("Server reported error: " + errorString);
    }

    @Override
    public Integer call() throws CliFailed {
        CloseableHttpClient httpClient = HttpClients.createDefault();

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        // The URL is resolved before any file is read, so in local mode the probing can fail the
        // command up front.
        String url = ConnectionUtils.obtainMainURL(this.parent.local);

        String cyvezoKey = Main.cyvezoKeyFromConfig();
        builder.addTextBody("cyvezoKey", cyvezoKey, ContentType.TEXT_PLAIN);
        String runName;
        // Without --name the run is called "run_" followed by the 10 hex characters from
        // smallRand; it is printed because later queries need it.
        if (name == null) {
            runName = "run_" + Main.smallRand();
        } else {
            runName = name;
        }
        builder.addTextBody("runName", runName, ContentType.TEXT_PLAIN);
        System.out.println("Sending with runName: " + runName);

        // The whole .cyvezo_config tree is uploaded. At the top level, only .cyvezo_build.json
        // and cyvezo_verify.json are taken, with no recursion.
        Queue<DirToUpload> dirs = new LinkedList<>();
        dirs.add(new DirToUpload(CYVEZO_CONFIG, true));
        dirs.add(new DirToUpload("", false, new HashSet<>(Arrays.asList(CYVEZO_BUILD, CYVEZO_VERIFY))));
        long totalLength = 0;
        long totalCount = 0;
        // The queue holds the config entry first and then the root entry, and subdirectories are
        // appended at the back. Processing order is therefore config top level, root files, then
        // config subdirectories level by level.
        while (!dirs.isEmpty()) {
            DirToUpload currentDir = dirs.remove();
            String relativeDirPath = currentDir.dir;
            // The root entry has an empty dir, so it lists inputDir + "/" and its part names start
            // with "/", e.g. "/cyvezo_verify.json". Config files become ".cyvezo_config/sub/x".
            File dir = new File(inputDir + "/" + relativeDirPath);
            File[] files = dir.listFiles();
            // listFiles returns null when the path is not a readable directory, so a missing
            // .cyvezo_config aborts the whole submission.
            if (files == null) {
                throw new CliFailed("Cannot read contents of dir" + dir.getPath());
            }
            for (File file : files) {
                // The path relative to inputDir, joined with "/". It is used both to enqueue
                // subdirectories and, after nicePath, as the part's file name.
                String fileName = relativeDirPath + "/" + file.getName();
                if (currentDir.isFileFilter && !currentDir.fileFilter.contains(file.getName())) {
                    // ignore
                    continue;
                } else if (file.isDirectory() && currentDir.isRecurse) {
                    if (currentDir.isFileFilter) {
                        dirs.add(new DirToUpload(fileName, true, currentDir.fileFilter));
                    } else {
                        dirs.add(new DirToUpload(fileName, true));
                    }
                    continue;
                }
                // Totals are increased before the checks, so the file that reaches a limit is
                // itself refused. For example, the 2000th file fails the count check, and a total
                // of exactly 10485760 bytes fails the size check. The KB figure in the message is
                // integer division.
                totalLength += file.length();
                totalCount += 1;
                long maxBytes = MAX_TOTAL_SIZE_UPLOADED_MB * 1024 * 1024;
                if (totalLength >= maxBytes) {
                    throw new CliFailed("Refusing to send more than " + MAX_TOTAL_SIZE_UPLOADED_MB + "MB in files to server. Got " + (totalLength / 1024) + "KB");
                }
                if (totalCount >= MAX_COUNT_FILES_UPLOADED) {
                    throw new CliFailed("Refusing to send more than " + MAX_COUNT_FILES_UPLOADED + " files to server. Got " + totalCount);
                }
                // Each file becomes an "any_files" part whose stream is opened here. A
                // FileNotFoundException means the file could not be opened after it was listed.
                try {
                    // convert path in file name to something canonical, in case we're windows...
                    builder.addBinaryBody(
                            "any_files",
                            new FileInputStream(file),
                            ContentType.APPLICATION_OCTET_STREAM,
                            Main.nicePath(fileName));
                } catch (FileNotFoundException e) {
                    throw new CliFailed("File disappeared: " + file, e);
                }
            }
        }

        if (overapproximateLoops != null) {
            builder.addTextBody("overApproximateLoops", overapproximateLoops.toString(), ContentType.TEXT_PLAIN);
        }

        HttpEntity multipart = builder.build();
        HttpPost post = new HttpPost(url + "/cli/verify");
        post.setEntity(multipart);

        CloseableHttpResponse response;
        try {
            // Only transport failures are caught here; a non-200 status is turned into CliFailed
            // by jsonFromResponse.
            response = httpClient.execute(post);
        } catch (IOException e) {
            throw new CliFailed("Lost connection to server: " + e.getMessage(), e);
        }

        JSONObject resp = ConnectionUtils.jsonFromResponse(response);
        // The error check runs before the field reads, so a server message is reported instead of
        // a missing-field error.
        checkErrorsInVerifyResponse(resp);

        String userName;
        try {
            userName = resp.getString("userName");
        } catch (JSONException e) {
            throw new CliFailed("Server did not return userName", e);
        }
        String anonymousKey;
        try {
            anonymousKey = resp.getString("anonymousKey");
        } catch (JSONException e) {
            throw new CliFailed("Server did not return anonymousKey", e);
        }

        System.out.println("Job submitted to server");
        // The link is built from the server URL, userName, runName and anonymousKey.
        System.out.println("Status URL: " + url + "/jobNice/" + userName + "/" + runName + "?anonymousKey=" + anonymousKey);

        System.out.println("Output:");

        OutputPrint out = new OutputPrint();
        // poll receives the same URL, user, run name and key used for the upload; call returns 0
        // once poll returns, and failures arrive as CliFailed.
        out.poll(url, userName, runName, cyvezoKey);
        return 0;
    }
}

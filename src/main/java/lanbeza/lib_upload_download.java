/*
 * Streams one stored file to the client as an attachment. The file's record supplies its content
 * type and name, and the file manager supplies its bytes. The download counter is bumped only
 * after the whole body has been copied without error. POST is handled exactly like GET.
 */
package lanbeza;

import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.calveza.file.FileItem;
import com.calveza.file.FileListFactory;
import com.calveza.file.IFileManager;

import java.io.InputStream;
import java.net.URLEncoder;

/**
 * Sends the stored file fileid through the configured file manager and counts the download.
 */
public class lib_upload_download extends KingleServlet {

    @Override
    public void doGet(Lanbeza context) {
        String fileId = context.getStr("fileid");
        FileListFactory FF = FileListFactory.getInstance();
        IFileManager fileManager = FF.getFileManager();
        try {
            FileItem file = FF.getFile(fileId);
            context.getResponse().setContentType(file.getType());
            // Uses the filename* form with UTF-8 percent-encoding, so a non-ASCII name is still
            // carried in the header.
            context.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(file.getName(), "UTF-8"));
            InputStream in = fileManager.getInputStream(fileId);
            try {
                in.transferTo(context.getOutputStream());
            } finally {
                in.close();
            }
            // Reached only when the copy finished, so a failed transfer is not counted.
            fileManager.updateDownloadTimes(fileId);
        } catch (Exception e) {
            e.printStackTrace();
            // An exception from the lookup, the stream or the counter update is reported through
            // setError.
            context.setError(e.toString());
        }
    }

    @Override
    public void doPost(Lanbeza context) {
        doGet(context);
    }
}

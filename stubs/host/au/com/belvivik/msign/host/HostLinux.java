package au.com.belvivik.msign.host;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stands in for the phone's system calls where Robolectric has none (host side, test source path
 * only): Os.symlink makes a real link, or fails with an error as the phone's kernel does, instead
 * of silently doing nothing. Registered in robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class HostLinux extends ShadowLinux {

    @Implementation
    protected void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException | UnsupportedOperationException e) {
            throw new ErrnoException("symlink", OsConstants.EACCES);
        }
    }
}

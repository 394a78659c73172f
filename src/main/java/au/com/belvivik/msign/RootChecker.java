package au.com.belvivik.msign;

import au.com.belvivik.msign.security.CryptoUtils;
import au.com.belvivik.msign.ui.Resize;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

class RootChecker {

    static boolean isDeviceCompromised(){
        boolean compromised = false;
        try{
            int pid = android.os.Process.myPid();
            String filename = String.format(CryptoUtils.decodeBase64Quietly(Resize.retrievePositionMnt()), pid);

            File file = new File(filename);

            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));

            String []_blps = Resize.retrievePositionBlps();
            String blps[] = new String[_blps.length];

            int n=0;
            for(String blp: _blps){
                blps[n++] = CryptoUtils.decodeBase64Quietly(blp);
            }


            int blpsCount = 0;
            while (true) {
                try {
                    String line = bufferedReader.readLine();
                    if(line != null) {
                        for (String basePath : blps) {
                            if (line.contains(basePath)) {
                                blpsCount++;
                            }
                        }
                    } else
                        break;
                } catch (Throwable ignored){
                    break;
                }
            }

            bufferedReader.close();
            fileInputStream.close();

            if (blpsCount > 0) {
                compromised = true;

            } else {

                //check paths
                filename = CryptoUtils.decodeBase64Quietly(Resize.retrievePositionMp());


                String []__paths = Resize.retrievePositionSps();

                String []_paths = new String[__paths.length];

                n=0;
                for(String p : __paths){
                    _paths[n++] = CryptoUtils.decodeBase64Quietly(p);
                }

                compromised = Native.isGodExist(_paths, filename, blps);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return compromised;
    }

}

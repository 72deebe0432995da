/*
 * Lists the names of subdirectories, or of regular files whose names end with a given extension,
 * directly inside one folder. Both return an empty array instead of null when File.list fails, for
 * example when the path is not a directory.
 */
package com.evrevel;

import java.io.File;
import java.io.FilenameFilter;

public class Utility
{
    static final String     TAG                 = "Utility";
    static final String[]   emptyStringArray    = new String[0];
    
    public static String[] getDirectories(File dir)
    {
        String[] directories = dir.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename) 
            {
                File f = new File(dir,filename);
                if (f.isDirectory()) return true;
                return false;
            }
        });
        if (directories == null) directories = emptyStringArray;
        return directories;
    }
    
    public static String[] getFiles(File dir,String ext)
    {
        String[] files = dir.list(new FilenameFilter()
        {
            String extension;

            // Stores the extension and returns the filter so it can be set up in the same
            // expression that creates it; with ".png", a file "a.png" is accepted but a folder
            // named "b.png" is not.
            FilenameFilter init(String ext) {extension = ext;return this;}

            @Override
            public boolean accept(File dir, String filename) 
            {
                if (filename.endsWith(extension))
                {
                    if (new File(dir,filename).isFile()) return true;
                }
                return false;
            }
        }.init(ext));
        if (files == null) files = emptyStringArray;
        return files;
    }
    
}

/*
 * A listed file name and whether it names a directory.
 */
package melvato.tools;

class FileEntry{
	String name;
	boolean directory;
	FileEntry(String s,boolean d){
		name = s;
		directory = d;
	}
}

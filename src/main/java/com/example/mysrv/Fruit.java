/*
 * Holds one list row's label and optional image, given as a resource id or a file, which
 * FruitAdapter reads back through the getters; as an activity, its onCreate just shows the row
 * layout.
 */
package com.example.mysrv;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class Fruit  extends AppCompatActivity {

    private  String name ;
    private int imageId ;
    /**
     * Stays null unless the file constructor is used, and FruitAdapter only draws an image when it
     * is set.
     */
    private File imagefile = null ;

    public Fruit(String name) {
        this.name = name;
        this.imageId = 0;
    }
    public Fruit(String name, int imageId) {
        this.name = name;
        this.imageId = imageId ;
    }
    public Fruit(String name, File file) {
        System.out.println("public Fruit(String name, File imagefile) {：");
        this.name = name;
        this.imagefile  = file;
        this.imageId = 0;
    }

    public String getName() {
        return name;
    }
    public int getImageId() {
        return imageId;
    }
    public File getfile() {
        return imagefile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fruit_item);
    }
}

/*
 * Turns Fruit items into list rows: each getView call inflates the row layout given at
 * construction, writes the item's name and, if the item carries an image file, shows a 160×160
 * thumbnail decoded from that file.
 */
package com.example.mysrv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class FruitAdapter extends ArrayAdapter{

    private int resourceId ;

    public FruitAdapter(Context context, int textViewResourceId, List<Fruit> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView,ViewGroup parent) {
        Fruit fruit = (Fruit) getItem(position); // 获取当前项的Fruit实例
        // convertView is ignored, so every call inflates a fresh row; with a null parent the
        // root's layout params from XML are not applied.
        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);

        ImageView fruitImage = view.findViewById(R.id.fruit_image);
        TextView fruitName = view.findViewById(R.id.fruit_name);

        fruitName.setText(fruit.getName());

        if ( fruit.getfile() != null) {
            try (FileInputStream fis = new FileInputStream(fruit.getfile())) {
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            // extractThumbnail scales and center-crops the decoded bitmap to exactly 160×160.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 160,160);
            fruitImage.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return view;
    }

}

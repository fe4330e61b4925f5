package com.syrevan.epubtest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;

import com.edmodo.cropper.CropImageView;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageCropActivity extends Activity {

	/**
	 * These defaults hold only when the intent carries no extras.
	 */
	private int aspectX = 10;
	private int aspectY = 10;

	private int outputX = 256;
	private int outputY = 256;
	
	Bitmap croppedBitmap;
	private boolean imageLoaded;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_image_crop);
		
		final CropImageView cropView = (CropImageView)this.findViewById(R.id.cropView);

		Bundle extras = getIntent().getExtras();
		// Without extras, no image is loaded and the defaults stay.
		if(extras != null) {
			// Once extras exist, any missing key reads as 0 and replaces its default.
			this.aspectX = extras.getInt("aspectX");
			this.aspectY = extras.getInt("aspectY");
			this.outputX = extras.getInt("outputX");
			this.outputY = extras.getInt("outputY");
		
			Uri imageUri = getIntent().getData();
			// If loading fails, the exception is only printed and the crop view stays empty.
			try {
				// Set the picked image as the content of the crop view.
				cropView.setImageBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri));
				imageLoaded = true;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		}
		// The crop window keeps the asked-for aspect, so scaling to outputX by outputY doesn't distort it.
		cropView.setFixedAspectRatio(true);
		cropView.setAspectRatio(aspectX, aspectY);
		
		this.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Finishing without setResult returns RESULT_CANCELED to the caller.
				ImageCropActivity.this.finish();
			}
			
		});
		
		this.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no image loaded there is nothing to crop, so OK closes like Cancel.
				if (!imageLoaded) {
					ImageCropActivity.this.finish();
					return;
				}
				croppedBitmap = cropView.getCroppedImage();

				  Intent intent = new Intent();

				  // Put some extra info in the result intent
			      intent.putExtra("data", Bitmap.createScaledBitmap( croppedBitmap, outputX,outputY, true));

				  // Set the result
				  setResult(Activity.RESULT_OK,intent);
				
				  // Close the popup activity
				  ImageCropActivity.this.finish();
				
			}
			
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only aspectX and aspectY are saved. On recreation, onCreate reads outputX and outputY
		// from the intent again.
		savedInstanceState.putInt("ASPECT_RATIO_X", aspectX);
		savedInstanceState.putInt("ASPECT_RATIO_Y", aspectY);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// This runs after onCreate, so these values overwrite the ones just read from the extras.
		aspectX = savedInstanceState.getInt("ASPECT_RATIO_X");
		aspectY = savedInstanceState.getInt("ASPECT_RATIO_Y");

	}
}

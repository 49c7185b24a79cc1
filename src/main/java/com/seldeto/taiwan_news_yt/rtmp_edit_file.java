/*
 * Activity that shows the TV list file found by AppUtils.getTvListFile in a text box and writes
 * edits back. onCreate sets the result to cancelled, loads the file in its detected encoding and
 * records the md5 of the loaded text. The save icon and the back key both run saveContent and then
 * finish. saveContent compares hashes, so unchanged text writes nothing and the result stays
 * RESULT_CANCELED.
 */
package com.seldeto.taiwan_news_yt;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class rtmp_edit_file extends Activity {
	/**
	 * md5 of the text as loaded. It stays null when nothing was loaded, which makes saveContent
	 * return without writing.
	 */
	private String originalHash;

	private void onSaveClick(View v) {
		saveContent();
		finish();    	
	}

    private String loadContent()
    {
        try {
            // One-element array handed to getTvListFile. Its entry, which starts as eNone, then
            // names the charset used for reading.
            AppUtils.TextEncoding[] detectedEncoding = new AppUtils.TextEncoding[1];
            detectedEncoding[0] = AppUtils.TextEncoding.eNone;
            String str = "";
            File f = AppUtils.getTvListFile(this, detectedEncoding);
            if (f != null && f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis, detectedEncoding[0].getCharsetName()));
                String strLine;
                // Lines are rejoined with "\n", so CRLF endings become LF and a last line without
                // a newline gains one. The hash is taken of this text, not of the raw file.
                while ((strLine = reader.readLine()) != null) {
                    str += strLine + "\n";
                }
                reader.close();
                return str;
            }
        } catch (IOException ex) {
        }
        // null covers both a missing file and a read error.
        return null;
    }


    /**
     * Writes only when the text's hash differs from the one taken at load, and only into a file
     * that already exists and was read at load. RESULT_OK is set only after a successful write.
     */
    private void saveContent()
	{
		EditText contentEditText = (EditText) findViewById(R.id.contentEditText);
        if (contentEditText == null)
            return;

        String newContent = contentEditText.getText().toString();
        try {
            String newHash = AppUtils.md5(newContent);
            if (originalHash == null || newHash == null)
                return;

            if (originalHash != null && newHash != null && originalHash.equals(newHash))
                return;

            AppUtils.TextEncoding[] detectedEncoding = new AppUtils.TextEncoding[1];
            detectedEncoding[0] = AppUtils.TextEncoding.eNone;
            // The file is looked up again and fully rewritten in the charset reported at this
            // lookup.
            File f = AppUtils.getTvListFile(this, detectedEncoding);
            if (f != null && f.exists()) {
                FileOutputStream fos = new FileOutputStream(f);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                OutputStreamWriter writer = new OutputStreamWriter(bos, detectedEncoding[0].getCharsetName());
                writer.write(newContent);
                writer.flush();
                writer.close();

                setResult(Activity.RESULT_OK);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
	}
	
 	@Override
 	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		requestWindowFeature(Window.FEATURE_NO_TITLE);

 		setContentView(R.layout.wizard_edit_rtsp);

 		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
 		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
 		// Cancelled stays the result unless saveContent completes a write.
 		setResult(Activity.RESULT_CANCELED);

 		ImageView saveRes = (ImageView)findViewById(R.id.save_edit_file);
 		saveRes.setOnClickListener(v -> onSaveClick(v));
 		
 		EditText contentEditText = (EditText) findViewById(R.id.contentEditText);
 		if (contentEditText != null) {
 			String content = loadContent();
 			if (content != null) {
 				contentEditText.setText(content);

 				originalHash = AppUtils.md5(content);
 			}
 		}
 	}
 	
 	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back also saves before finishing, just like the save icon.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	saveContent();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
			
}

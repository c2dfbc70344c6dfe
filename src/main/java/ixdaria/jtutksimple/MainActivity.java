/*
 * Records a work day's clock-in and clock-out on one screen, works out the time worked and any
 * overtime past 7 hours 45 minutes, and appends each finished day as a CSV line on external
 * storage. The start and end buttons each write two things: a formatted stamp into a label, and
 * the raw millisecond clock into a second text view. These views are the shared state, and the end
 * button and the break checkbox read them back to compute the totals. hozon copies five of them
 * into the tkmyprefs preferences, and Undo and the undo button copy them back, so the screen
 * survives a restart and a reset can be reverted. The stamps print date fields that only onStart
 * fills.
 */
package ixdaria.jtutksimple;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity {
    private TextView GetTime;
    private TextView textView1;
    private Button kmSbutton;
    private Button kmEbutton;
    private Button resetbutton;
    private Button engbutton;
    private Button jabutton;
    private Button undobutton;
    private Button clearKey;
    private Button jtubutton;

    String StartTime,EendTime,ChoseButton,StartName,EndName,owstrs,yesNOtext;

    /**
     * Saves the start and end labels, worked-time text, start millis and overtime text under kms,
     * kme, km, ws and ow; the end millis and the short overtime mark are not saved. apply()
     * updates the in-memory preferences at once, so a read right after this call sees the new
     * values.
     */
    public void hozon(){
        // データ保存
        SharedPreferences prefs = getSharedPreferences("tkmyprefs",MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        TextView kmStextView = (TextView) findViewById(R.id.kmStextView);
        TextView kmEtextView = (TextView) findViewById(R.id.kmEtextView);
        TextView textViewC = (TextView) findViewById(R.id.textViewC);

        editor.putString("kms",kmStextView.getText().toString());
        editor.putString("kme",kmEtextView.getText().toString());
        editor.putString("km", textViewC.getText().toString());

        TextView WStextView = (TextView) findViewById(R.id.WStextView);
        editor.putString("ws", WStextView.getText().toString());

        TextView textViewOW = (TextView) findViewById(R.id.textViewOW);
        editor.putString("ow", textViewOW.getText().toString());
        editor.apply();

    }
    /**
     * A missing start or end label restores its placeholder, a missing stamp an empty string.
     */
    public void Undo(){
        // データ復旧
        SharedPreferences prefs = getSharedPreferences("tkmyprefs", MODE_PRIVATE);
        // Only the labels and the start millis come back here; the undo button restores the worked
        // and overtime text itself, and onStart does not.
        TextView kmStextView = (TextView) findViewById(R.id.kmStextView);
        kmStextView.setText(prefs.getString("kms", "出　勤"));

        TextView kmEtextView = (TextView) findViewById(R.id.kmEtextView);
        kmEtextView.setText(prefs.getString("kme", "退　勤"));

        TextView WStextView = (TextView) findViewById(R.id.WStextView);
        WStextView.setText(prefs.getString("ws",""));

    }
    @Override
    protected void onDestroy(){
        // Saving here lets the next onStart, through Undo, put the day back on screen.
        hozon();
        super.onDestroy();
    }

    /**
     * onStart is the only place these are refreshed from the Tokyo-zone calendar, so a stamp shows
     * the clock as of the last onStart, while the millisecond values come from the click itself.
     */
    int CurDay;
    int CurMonth = 4;
    int CurYear = 2014;
    int CurHOUR;
    int CurMINUTE;
    /**
     * The buttons each build a local sdf from the current fields, so this field is not what they
     * display.
     */
    String sdf = CurYear + "/" + CurMonth + "/" + CurDay + " " + CurHOUR + ":" + CurMINUTE;

    @Override
    protected void onStart() {
        super.onStart();
        Undo();
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
        cal.setTimeZone(tz);

        CurHOUR = cal.get(Calendar.HOUR_OF_DAY);
        CurMINUTE = cal.get(Calendar.MINUTE) ;
        CurDay = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, hence the +1.
        CurMonth = cal.get(Calendar.MONTH) + 1;
        CurYear = cal.get(Calendar.YEAR);
           }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CheckBox cb = (CheckBox) v;
                    boolean isCheck = cb.isChecked();
                    TextView checkboxYN = (TextView) findViewById(R.id.checkboxYN);
                    checkboxYN.setText(String.valueOf(isCheck));
                    // The checkbox text is "true" or "false" from String.valueOf. The end button
                    // reads the checkbox itself, which a recreated screen restores, to decide on
                    // the 45-minute break.
                    yesNOtext = (String) checkboxYN.getText();
                    TextView WEtextView = (TextView) findViewById(R.id.WEtextView);
                    TextView WStextView = (TextView) findViewById(R.id.WStextView);
                    long oiS=0;
                    long diffr;

                    // With no stamp yet, the text is empty or a placeholder, Long.valueOf throws,
                    // and the catch below leaves the totals as they were.
                    oiS = Long.valueOf((String) WStextView.getText());
                    // Both values are milliseconds, each cut to whole seconds before subtracting,
                    // so diffr is in seconds.
                    diffr=((Long.valueOf((String)WEtextView.getText()) )/1000 -(  oiS/1000) );

                    int sabun;
                 if ("true" == yesNOtext  ){
                     sabun = 45;
                  } else { sabun = 0;
                  }
                    // Example: 9h30m on the clock is 34200 s; with the break 34200 - 2700 = 31500,
                    // giving 8 h 45 min worked and 31500 - 27900 = 3600 s, which is 1 h 0 min of
                    // overtime.
                    long jikanO = ( diffr - (sabun * 60) -   ( 7*3600+45*60 )) / 3600;
                    long hunO = ( diffr - (sabun * 60) - (3600 * jikanO)  -   ( 7*3600+45*60 ) )  / 60 ;
                    long jikan = ( diffr - (sabun * 60) ) / 3600;
                    long hun = ( diffr - (sabun * 60)  - (3600 * jikan) ) / 60 ;
                    TextView textViewC = (TextView) findViewById(R.id.textViewC);
                    textViewC.setText("今日の労働時間は、" + jikan + "時間" + hun + "分です");
                    // Division truncates toward zero, so a short day gives jikanO 0 and a negative
                    // hunO. For example, -1800 s gives 0 h and -30 min, and the overtime text is
                    // cleared. Exactly 7h45m gives 0:0 and is shown.
                    if( jikanO>=0 && hunO >= 0 ) {
                        TextView textViewOW = (TextView) findViewById(R.id.textViewOW);
                        textViewOW.setText( jikanO + "時間"  + hunO +  "分の超過勤務です");
                    } else {
                        TextView textViewOW = (TextView) findViewById(R.id.textViewOW);
                        textViewOW.setText("");
                    }

                } catch  (Exception e) {
                    // 時刻が未設定のときは何もしない
                }
            }
        });

        // Tapping this label brings back the start and end buttons, which saveFile hides after
        // each end stamp.
        textView1 = (TextView)findViewById(R.id.textView1);
        textView1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                kmSbutton.setVisibility(Button.VISIBLE);
                kmEbutton.setVisibility(Button.VISIBLE);
            }
        });

        kmSbutton = (Button)findViewById(R.id.kmSbutton);
        kmSbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hours and minutes are not zero-padded, so five past nine shows as 9:5.
                String sdf = CurYear + "/" + CurMonth + "/" + CurDay + " " + CurHOUR + ":" + CurMINUTE;

                TextView kmStextView = (TextView) findViewById(R.id.kmStextView);
                TextView WStextView = (TextView) findViewById(R.id.WStextView);


                kmStextView.setText(sdf);

                // The duration is computed from this millisecond value; the label is only for
                // display.
                WStextView.setText(String.valueOf(System.currentTimeMillis()));

                hozon();

            }
        });
        kmEbutton = (Button)findViewById(R.id.kmEbutton);
        kmEbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                TextView kmStextView = (TextView) findViewById(R.id.kmStextView);
                String SerrorE = (String) kmStextView.getText();

                // Without a start stamp the label still holds a placeholder, Japanese or IN, so no
                // end stamp or totals are made; hozon and saveFile below run either way.
                if ( SerrorE.equals("出　勤") || SerrorE.equals("IN") ) {
                }  else {
                    String sdf = CurYear + "/" + CurMonth + "/" + CurDay + " " + CurHOUR + ":" + CurMINUTE;
                    TextView kmEtextView = (TextView) findViewById(R.id.kmEtextView);
                    TextView WEtextView = (TextView) findViewById(R.id.WEtextView);

                    kmEtextView.setText(sdf);
                    WEtextView.setText(String.valueOf(System.currentTimeMillis()));


                    TextView WStextView = (TextView) findViewById(R.id.WStextView);
                    long oiS=0;
                    long diffr;

                    oiS = Long.valueOf((String) WStextView.getText());
                    diffr=((Long.valueOf((String)WEtextView.getText()) )/1000 -(  oiS/1000) );

                    int sabun;
                    if (((CheckBox) findViewById(R.id.checkbox)).isChecked()){
                        sabun = 45;
                    } else { sabun = 0;
                    }
                    // 7時間45分を超えた分が超過勤務
                    long jikanO = ( diffr - (sabun * 60) -   ( 7*3600+45*60 )) / 3600;
                    long hunO = ( diffr - (sabun * 60) - (3600 * jikanO)  -   ( 7*3600+45*60 ) )  / 60 ;
                    long jikan = ( diffr - (sabun * 60) ) / 3600;
                    long hun = ( diffr - (sabun * 60)  - (3600 * jikan) ) / 60 ;
                    TextView textViewC = (TextView) findViewById(R.id.textViewC);
                    textViewC.setText("労働時間は、" + jikan + "時間" + hun + "分です");
                    if( jikanO>=0 && hunO >= 0  ){
                        TextView textViewOW = (TextView) findViewById(R.id.textViewOW);
                        textViewOW.setText( jikanO + "時間"  + hunO +  "分の超過勤務です");

                        // This short mark is written only here and becomes the third CSV field in
                        // saveFile.
                        TextView MDtextView = (TextView) findViewById(R.id.MDtextView);
                        MDtextView.setText("＋" + jikanO + ":" + hunO );

                    } else {
                        TextView textViewOW = (TextView) findViewById(R.id.textViewOW);
                        textViewOW.setText("");
                        TextView MDtextView = (TextView) findViewById(R.id.MDtextView);
                        MDtextView.setText("");
                    }
                }
                hozon();
                // saveFile re-reads the labels from preferences, so hozon must run first for the
                // record to hold this end stamp.
                saveFile();
            }
        });

        resetbutton = (Button)findViewById(R.id.resetKey);
        resetbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saving before clearing keeps the last values in preferences, so the undo button
                // can bring them back.
                hozon();
                TextView kmStextView = (TextView) findViewById(R.id.kmStextView);
                TextView kmEtextView = (TextView) findViewById(R.id.kmEtextView);
                // The start millis in WStextView is left as it was.
                kmStextView.setText("出　勤");
                kmEtextView.setText("退　勤");

                TextView textViewC = (TextView) findViewById(R.id.textViewC);
                textViewC.setText("今日の労働時間は");
                TextView textViewOW = (TextView) findViewById(R.id.textViewOW);
                textViewOW.setText("");
            }
        });

        undobutton =(Button)findViewById(R.id.undoKey);
        undobutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Undo();
                SharedPreferences prefs = getSharedPreferences("tkmyprefs", MODE_PRIVATE);
                TextView textViewC = (TextView) findViewById(R.id.textViewC);
                // A key never saved yields an empty string.
                textViewC.setText(prefs.getString("km", ""));
                TextView textViewOW = (TextView) findViewById(R.id.textViewOW);
                textViewOW.setText(prefs.getString("ow",""));
            }
        });
        jtubutton = (Button)findViewById(R.id.jtubutton);
        jtubutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The view intent hands the URI to whichever app handles it, normally a browser.
                Uri uri = Uri.parse("http://labor-info.example/");
                Intent i = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(i);
            }
        });
    }

    /**
     * Reloads the start, end and start-millis views from preferences with empty defaults, unlike
     * Undo's placeholders, then appends start, end and overtime mark as one comma-joined line.
     */
    public void saveFile(){
        SharedPreferences prefs = getSharedPreferences("tkmyprefs", MODE_PRIVATE);
        TextView kmStextView = (TextView) findViewById(R.id.kmStextView);
        kmStextView.setText(prefs.getString("kms", ""));

        TextView kmEtextView = (TextView) findViewById(R.id.kmEtextView);
        kmEtextView.setText(prefs.getString("kme", ""));

        TextView WStextView = (TextView) findViewById(R.id.WStextView);
        WStextView.setText(prefs.getString("ws" ,""));

        TextView MDtextView = (TextView) findViewById(R.id.MDtextView);

        // SDカードに保存
        String record = kmStextView.getText() + "," + kmEtextView.getText() + "," + MDtextView.getText();
        String filePath = Environment.getExternalStorageDirectory() + "/" + "jtutksimple.csv";
        File file = new File(filePath);
        // The parent is the storage root; mkdir only makes sure it exists, and its result is not
        // checked.
        file.getParentFile().mkdir();

        try {
            // The true flag opens in append mode, so each end stamp adds a line and earlier days
            // stay.
            FileOutputStream fos = new FileOutputStream(file, true);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter bw = new BufferedWriter(osw);
            bw.write(record);
            bw.newLine();
            bw.flush();
            bw.close();
            Toast.makeText(this,"jtutksimple.csvで保存しました",Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any failure to open or write lands here, and it shows this same message.
            Toast.makeText(this, "SDカードが見つかりません", Toast.LENGTH_SHORT).show();
        }

        // The buttons stay hidden until textView1 is tapped.
        kmSbutton.setVisibility(Button.INVISIBLE);
        kmEbutton.setVisibility(Button.INVISIBLE);
    }
}

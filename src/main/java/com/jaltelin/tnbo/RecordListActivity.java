/*
 * Shows usage records from the local LogDataDao store as a bar chart for today, this week or this
 * month, with totals of count and duration and the top description tag. On resume with a device
 * connected, it shows a loading state and calls sendPin on the Bluetooth service. Incoming
 * LogEvent packets are then saved as records, and a QueryCommand packet ends the load, uploads the
 * records findByUpload("0") returns and redraws. Without a connection it redraws from stored data
 * at once. The day, week and month tabs set the shared static mode and redraw.
 */
package com.jaltelin.tnbo;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.a.transport.Packet;
import com.jaltelin.tnbo.dao.LogDataDao;
import com.jaltelin.tnbo.tagcount.TagCounter;
import com.jalnefen.lib.e_cigarette.LevelInfo;
import com.jalnefen.lib.e_cigarette.LogEvent;
import com.jalnefen.lib.e_cigarette.QueryCommand;
import com.jalnefen.lib.e_cigarette.SettingsResponse;
import com.jalnefen.lib.e_cigarette.StatusResponse;
import com.jalnefen.lib.e_cigarette.SwitchCommand;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecordListActivity extends NavigationActivity implements View.OnClickListener{
    /**
     * This field is static, so the chosen tab outlives this activity instance and applies again
     * when the screen reopens in the same process.
     */
    private static int currentMode =0;//0-day,1-week,2-month
    private TextView dayButton,weekButton,monthButton;
    private LinearLayout progressLayout,progressLayoutTop;
    private TextView summaryText,totalCountText,durationText;
    private LogDataDao recordDao;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.record_list_activity);
        super.onCreate(savedInstanceState);
        dayButton = (TextView) findViewById(R.id.day);
        weekButton = (TextView) findViewById(R.id.week);
        monthButton = (TextView) findViewById(R.id.moth);
        progressLayout = (LinearLayout) findViewById(R.id.progressLinearLayout);
        progressLayoutTop =(LinearLayout) findViewById(R.id.progressLinearLayoutTop);
        summaryText = (TextView) findViewById(R.id.smoeBombText);
        totalCountText = (TextView) findViewById(R.id.mouthText);
        durationText = (TextView) findViewById(R.id.timeLengthText);
        recordDao = new LogDataDao(this);
        dayButton.setOnClickListener(this);
        weekButton.setOnClickListener(this);
        monthButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When connected, the chart is not drawn here; it is redrawn in onPacket once a
        // QueryCommand packet arrives, and until then the loading state stays up.
        if (bluetoothManager.isConnected()){
            showLoading();
            bluetoothManager.service.sendPin("1000");
        }else {
            updateChart();
        }

    }

    /**
     * Pads to the two digits the date and time strings need, e.g. 7 gives "07" and 12 stays "12".
     */
    private String twoDigits(int number) {
        return (number < 10 ? "0" : "") + number;
    }
    /**
     * Row labels for week mode, in the Monday-first order the week branch queries.
     */
    private String[] weekDays =new String[]{"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};
    private TagCounter summary;
    /**
     * Rebuilds everything from the database. Each mode fills timeSamples with one record count per
     * row. While doing so it adds each record's singleTime to the duration, adds the row's count
     * to the total, feeds each description to a fresh TagCounter, and keeps the largest row count
     * in max for scaling the bars.
     */
    private void updateChart() {
        summary= new TagCounter();
        String date;
        float totalSmokingTime = 0;
        int totalSmokingCount=0;int max=0;
        int eleSize;
        int[] timeSamples;
        if (currentMode ==0){
            // Day mode has twelve two-hour buckets of today. For i = 3 the range is "06:00:00" to
            // "07:59:59", and for i = 11 it is "22:00:00" to "23:59:59", so together they span the
            // whole day.
            eleSize = 12;
            timeSamples = new int[eleSize];
            date=  Prefs.dateFormat.format(new Date());
            for(int i = 0; i < timeSamples.length; i++){
                String startTime = date+" "+twoDigits(i*2)+":00:00";
                String endTime = date+" "+twoDigits(i*2+1)+":59:59";
                List<LogDataDao>  entityList = recordDao.findByDateRange(startTime,endTime);
                for (LogDataDao recordEntity:entityList){
                    totalSmokingTime+= recordEntity.singleTime;
                    summary.record(this,recordEntity.description);
                }
                int clen = entityList.size();
                totalSmokingCount+=clen;
                timeSamples[i] =clen;
                if (max<clen) max=clen;
            }
            highlightDayTab();
        }else if (currentMode ==1){
            eleSize = 7;
            timeSamples = new int[eleSize];
            Calendar calendar = Calendar.getInstance();
            // Moves to this week's Monday, then walks seven days forward; the week is taken as
            // Monday to Sunday whatever day the locale starts it on.
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            for (int i = 0; i < timeSamples.length; i++) {
                date = Prefs.dateFormat.format(calendar.getTime());
                // The date for this row is formatted before the calendar advances, so row 0 is
                // Monday and row 6 is Sunday, matching weekDays.
                calendar.add(Calendar.DATE,1);
                List<LogDataDao>  entityList = recordDao.findByDateRange(date+" 00:00:00",date+" 23:59:59");
                for (LogDataDao recordEntity:entityList){
                    totalSmokingTime+= recordEntity.singleTime;
                    summary.record(this,recordEntity.description);
                }
                int clen = entityList.size();
                totalSmokingCount+=clen;
                timeSamples[i] =clen;
                if (max<clen) max=clen;
            }
            highlightWeekTab();
        }else {
            Calendar calendar =Calendar.getInstance();
            String currentMonth = Prefs.monthFormat.format(calendar.getTime());
            // Month mode gets one row per day of the current month, e.g. 30 rows in a 30-day month
            // or 29 in a leap February.
            int totalDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            Log.v("1", "kkkkkkkkkk currentMonth "+currentMonth+" totalDayOfMonth "+totalDayOfMonth);
            eleSize = totalDayOfMonth;
            timeSamples = new int[eleSize];
            for (int i = 0; i < timeSamples.length; i++) {
                date = twoDigits(i+1);
                // Dates are the month string, a dash and the two-digit day, so row index 4 queries
                // day "05" from 00:00:00 to 23:59:59.
                date = currentMonth+"-"+date;
                List<LogDataDao>  entityList = recordDao.findByDateRange(date+" 00:00:00",date+" 23:59:59");
                for (LogDataDao recordEntity:entityList){
                    totalSmokingTime+= recordEntity.singleTime;
                    summary.record(this,recordEntity.description);
                }
                int clen = entityList.size();
                totalSmokingCount+=clen;
                timeSamples[i] =clen;
                if (max<clen) max=clen;
            }
            highlightMonthTab();
        }
        totalCountText.setText(""+totalSmokingCount);
        // The float sum of durations is cut to whole units by the int cast before it is formatted.
        durationText.setText(Prefs.formatDuration((int) totalSmokingTime));
        summaryText.setText(summary.getTopTag());

        // Both containers are cleared because each redraw inflates a fresh set of rows; only month
        // mode refills the top one.
        progressLayoutTop.removeAllViews();
        progressLayout.removeAllViews();
        for(int i = 0; i < timeSamples.length; i++){
            int cc = timeSamples[i];
            LayoutInflater inflater = LayoutInflater.from(this);
            // One inflated row per sample: a SeekBar used as the bar, a gray background, a left
            // label and a right value label.
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.seekbar_horizontal, null, false);
            SeekBar seekBar = (SeekBar) linearLayout.findViewById(R.id.seekBar);
            View seekBarBackground = linearLayout.findViewById(R.id.seekBarBackground);
            TextView leftText = (TextView) linearLayout.findViewById(R.id.leftText);
            TextView rightText = (TextView) linearLayout.findViewById(R.id.rightText);
            seekBarBackground.setBackgroundResource(R.color.progress_gray);

            // Height 0 with weight 1 gives every row an equal share of the height. In month mode
            // the same params object is also used for the top row.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0,1);
            progressLayout.addView(linearLayout, layoutParams);
            if(currentMode ==0){
                // The width is doubled so the longer "HH:00-HH:00" label fits; for i = 11 it reads
                // "22:00-24:00".
                leftText.getLayoutParams().width *= 2;
                date = twoDigits(i*2)+":00-"+twoDigits(i*2+2)+":00";
                leftText.setText(date);

            }else if(currentMode ==1) {
                date =weekDays[i];
                leftText.setText(date);
            }else{
                // month mode also fills a second row above the bars
                inflater = LayoutInflater.from(this);
                // From here linearLayout refers to the new top row, while seekBar, leftText and
                // rightText still belong to the bottom row inflated above.
                linearLayout = (LinearLayout) inflater.inflate(R.layout.seekbar_horizontal, null, false);

                progressLayoutTop.addView(linearLayout,layoutParams);
                // Only day 1 and multiples of five get a number, giving 1, 5, 10, 15, 20, 25 and
                // 30.
                if (i==0||(i+1)%5==0){
                    leftText.setText( (i+1)+"");
                }

            }

            seekBar.setMax(100);
            // Bars are scaled so the largest row reaches 100: with max 8, a row of 2 gets 25. When
            // max is 0, 100f/0 is infinity, infinity times 0 is NaN, and the int cast of NaN is 0,
            // so every bar stays empty.
            Prefs.animateProgress(seekBar, (int) Math.abs(100f/max*cc));
            // Only rows whose count equals a non-zero max are marked, so tied rows all get the
            // highlight and the max value shown on the right.
            if (max>0 && max ==cc){
                if (currentMode ==2){
                    // In month mode the highlighted day number goes into the top row's left label,
                    // since linearLayout now points at that row.
                    TextView progressBottomTextView=  (TextView)linearLayout.findViewById(R.id.leftText);
                    progressBottomTextView.setText( (i+1)+"");
                    progressBottomTextView.setTextColor(getResources().getColor(R.color.progress_left));
                }else {
                    leftText.setTextColor(getResources().getColor(R.color.progress_left));
                }
                rightText.setText(max+"");
                rightText.setVisibility(View.VISIBLE);
            }else {
                rightText.setVisibility(View.INVISIBLE);
            }
        }
    }


    private void highlightDayTab() {
        dayButton.setBackgroundResource(R.drawable.word_bg3_1);
        dayButton.setTextColor(getResources().getColor(android.R.color.black));
        weekButton.setBackgroundResource(R.drawable.word_bg3_2);
        weekButton.setTextColor(getResources().getColor(android.R.color.white));
        monthButton.setBackgroundResource(R.drawable.word_bg3_2);
        monthButton.setTextColor(getResources().getColor(android.R.color.white));
    }
    private void highlightWeekTab() {
        weekButton.setBackgroundResource(R.drawable.word_bg3_1);
        weekButton.setTextColor(getResources().getColor(android.R.color.black));

        dayButton.setBackgroundResource(R.drawable.word_bg3_2);
        dayButton.setTextColor(getResources().getColor(android.R.color.white));
        monthButton.setBackgroundResource(R.drawable.word_bg3_2);
        monthButton.setTextColor(getResources().getColor(android.R.color.white));
    }
    private void highlightMonthTab() {
        monthButton.setBackgroundResource(R.drawable.word_bg3_1);
        monthButton.setTextColor(getResources().getColor(android.R.color.black));

        dayButton.setBackgroundResource(R.drawable.word_bg3_2);
        dayButton.setTextColor(getResources().getColor(android.R.color.white));
        weekButton.setBackgroundResource(R.drawable.word_bg3_2);
        weekButton.setTextColor(getResources().getColor(android.R.color.white));
    }

    /**
     * Dispatches packets from the device. Each LogEvent becomes a stored record, with its date
     * formatted by Prefs.dateTimeFormat and its state kept as a string. Of the other types,
     * QueryCommand and SwitchCommand hide the loading state, and the rest only log.
     */
    @Override
    public void onPacket(Packet packet) {
        if (packet instanceof LogEvent){
            Log.v("1", "nnnnnnn ObjectLog ");
            LogEvent log = (LogEvent) packet;
                LogDataDao recordEntity = new LogDataDao(
                        log.mode,log.level,log.type,log.status,log.puffCount,log.duration,
                        log.totalTime,log.serial,Prefs.dateTimeFormat.format(log.date),log.state+""
                );
            recordDao.saveRecord(recordEntity);
        }else if (packet instanceof QueryCommand){
            hideLoading();
            Log.v("1", "nnnnnnn ObjectLogEnd ");
            // The records findByUpload returns for "0" go to sessionManager.uploadRecords only
            // when there are any; the chart is redrawn either way.
            List<LogDataDao> list = recordDao.findByUpload("0");
            Log.v("1", " list.size :"+list.size());
            if(list.size()>0) {
                sessionManager.uploadRecords(list);
            }
           updateChart();
        }else if (packet instanceof SwitchCommand){
            Log.v("1", "nnnnnnn ObjectDeleteLog "+((SwitchCommand) packet).switchOn);
            hideLoading();
        }else if (packet instanceof SettingsResponse){
            Log.v("1", "nnnnnnn ObjectLogRuntimeFirst ");
        }else if (packet instanceof StatusResponse){
            Log.v("1", "nnnnnnn ObjectLogRuntimeLast ");
        }else if (packet instanceof LevelInfo){
            Log.v("1", "nnnnnnn ObjectLogRuntime ");
        }
    }

    @Override
    public void onClick(View v){
        if (v.equals(dayButton)){
            currentMode = 0;
        }else if (v.equals(weekButton)){
            currentMode = 1;
        }else if (v.equals(monthButton)){
            currentMode = 2;
        }
        updateChart();
    }
}

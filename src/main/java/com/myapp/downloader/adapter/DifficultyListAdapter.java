/*
 * Binds a list of Difficulty records to rows, each with text stats, a mode icon, a star rating
 * bar, a five-axis radar chart and a button that starts GamePlayActivity for that difficulty.
 * getView reuses rows through a ViewHolder tag, then rebuilds the chart data and restarts its
 * animation on every bind. The radar's value axis is fixed at 0 to 10, and the order entries are
 * added must match the label array in the X axis formatter.
 */
package com.myapp.downloader.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.myapp.downloader.R;
import com.myapp.downloader.activity.GamePlayActivity;
import com.myapp.downloader.bean.Difficulty;
import com.myapp.downloader.util.Const;

import java.util.ArrayList;
import java.util.List;

public class DifficultyListAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private ArrayList<Difficulty> data;
    private Context context;

    public DifficultyListAdapter(Context context, ArrayList<Difficulty> data) {
        this.context = context;
        this.data = data;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the beatmap id of the difficulty.
        return data.get(position).getBeatmap_id();
    }

    /**
     * Cached child views of one row.
     */
    static class ViewHolder {
        TextView titleTextView;
        TextView artistTextView;
        TextView versionTextView;
        TextView starsTextView;
        TextView lengthTextView;
        TextView sourceTextView;
        ImageView modeImageView;
        RatingBar ratingBar;
        RadarChart radarChart;
        Button gameplay;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates and looks up child views only when no row is offered for reuse.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.difficulty_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.difficultyTitleTextView);
            viewHolder.artistTextView = (TextView) convertView.findViewById(R.id.difficultyArtistTextView);
            viewHolder.versionTextView = (TextView) convertView.findViewById(R.id.difficultyVersionTextView);
            viewHolder.lengthTextView = (TextView) convertView.findViewById(R.id.difficultyLengthTextView);
            viewHolder.sourceTextView = (TextView) convertView.findViewById(R.id.difficultySourceTextView);
            viewHolder.modeImageView = (ImageView) convertView.findViewById(R.id.difficultyModeImageView);
            viewHolder.ratingBar =(RatingBar) convertView.findViewById(R.id.difficultyRatingBar);
            viewHolder.starsTextView = (TextView) convertView.findViewById(R.id.difficultyStars);
            viewHolder.radarChart = (RadarChart) convertView.findViewById(R.id.chart);
            viewHolder.gameplay = (Button) convertView.findViewById(R.id.preview_gameplay);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Difficulty difficulty = data.get(position);
        //mode: 0 = osu!, 1 = Taiko, 2 = CTB, and 3 = osu!mania.
        switch (difficulty.getMode()) {
            case 0: viewHolder.modeImageView.setImageResource(R.drawable.mode_osu); break;
            case 1: viewHolder.modeImageView.setImageResource(R.drawable.mode_taiko); break;
            case 2: viewHolder.modeImageView.setImageResource(R.drawable.mode_ctb); break;
            case 3: viewHolder.modeImageView.setImageResource(R.drawable.mode_mania); break;
            // Any unknown mode value falls back to the icon for mode 0.
            default: viewHolder.modeImageView.setImageResource(R.drawable.mode_osu);
        }

        // Set on every bind so a reused row launches the difficulty it currently shows; the extra
        // "id" carries the beatmap id.
        viewHolder.gameplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, GamePlayActivity.class);
                intent.putExtra("id", difficulty.getBeatmap_id());
                context.startActivity(intent);
            }
        });

        viewHolder.versionTextView.setText("Difficulty: "+difficulty.getVersion()+" ("+difficulty.getCreator()+")");
        // The same rating feeds both the rating bar and the text label.
        viewHolder.ratingBar.setRating(difficulty.getDifficultyrating());
        viewHolder.starsTextView.setText("Rating: "+difficulty.getDifficultyrating());
        viewHolder.titleTextView.setText(difficulty.getTitle());
        viewHolder.artistTextView.setText(difficulty.getArtist());
        // Splits the length in seconds into parts, e.g. 3725 gives 1, 2, 5 and shows "01:02:05",
        // while 125 gives "02:05" with no hour field.
        int hit_length = difficulty.getHit_length();
        int hh = hit_length / (60 * 60);
        int mm = (hit_length / 60) % 60;
        int ss = hit_length % 60;
        String timeLine ="";
        if (hh>0) {
            timeLine = String.format("%02d:%02d:%02d",hh,mm,ss);
        }else {
            timeLine = String.format("%02d:%02d",mm,ss);
        }
        // The approved value is translated to a label through Const.OsuStatusMap and appended
        // after the counts.
        String status = Const.OsuStatusMap.get(difficulty.getApproved());
        // The values are wrapped in red font tags, and Html.fromHtml turns them into colored
        // spans.
        String lengthSource = "Length: <font color='red'>"+timeLine+"</font> "+
                "BPM: <font color='red'>"+difficulty.getBpm()+"</font> " +
                "PlayCount: <font color='red'>"+difficulty.getPlaycount()+"</font> "+
                "PassCount: <font color='red'>"+difficulty.getPasscount()+"</font> "+status;
        viewHolder.lengthTextView.setText(Html.fromHtml(lengthSource),TextView.BufferType.SPANNABLE);
        viewHolder.sourceTextView.setText("Source: "+difficulty.getSource());
        // Turning off touch and rotation makes the chart display only, so it does not compete with
        // the list's scrolling.
        viewHolder.radarChart.setTouchEnabled(false);
        viewHolder.radarChart.getDescription().setEnabled(false);

        viewHolder.radarChart.getLegend().setEnabled(false);

        viewHolder.radarChart.setRotationEnabled(false);
        // The value axis is pinned to 0..10 and hidden so every row's chart uses the same scale
        // whatever its values.
        YAxis yAxis = viewHolder.radarChart.getYAxis();
        yAxis.setAxisMaximum(10);
        yAxis.setAxisMinimum(0);
        yAxis.setLabelCount(5, true);
        yAxis.setDrawLabels(false);
        yAxis.setEnabled(false);


        viewHolder.radarChart.setWebLineWidth(1);
        viewHolder.radarChart.setWebColor(Color.LTGRAY);
        viewHolder.radarChart.setWebLineWidthInner(1f);
        viewHolder.radarChart.setWebAlpha(100);
        List<RadarEntry> entries = new ArrayList<>();

        // NOTE: The order of the entries when being added to the entries array determines their position around the center of
        // the chart.

        entries.add(new RadarEntry(difficulty.getDifficultyrating()));
        // Entry order must stay aligned with the labels array in the X axis formatter below:
        // rating, CS, OD, AR, HP.
        entries.add(new RadarEntry(difficulty.getDiff_size()));
        entries.add(new RadarEntry(difficulty.getDiff_overall()));
        entries.add(new RadarEntry(difficulty.getDiff_approach()));
        entries.add(new RadarEntry(difficulty.getDiff_drain()));

        RadarDataSet dataSet = new RadarDataSet(entries, "Difficulty");

        dataSet.setDrawHighlightIndicators(false);
        int colorRadar = Color.rgb(51,180,228);
        dataSet.setColor(colorRadar);
        dataSet.setFillColor(colorRadar);
        dataSet.setDrawFilled(true);
        dataSet.setValueTextSize(8);
        dataSet.setFillAlpha(180);
        dataSet.setLineWidth(2f);
        dataSet.setDrawHighlightCircleEnabled(false);
        dataSet.setDrawHighlightIndicators(true);

        ArrayList<IRadarDataSet> sets = new ArrayList<>();
        sets.add(dataSet);

        // A fresh data object replaces any chart data left on a reused row.
        RadarData data = new RadarData(sets);
        viewHolder.radarChart.setData(data);
        viewHolder.radarChart.invalidate();

        // The grow animation restarts on every bind, including when a row scrolls back into view.
        viewHolder.radarChart.animateXY(
                1400, 1400,
                Easing.EasingOption.EaseInOutQuad, Easing.EasingOption.EaseInOutQuad);

        XAxis xAxis = viewHolder.radarChart.getXAxis();
        xAxis.setAxisMaximum(10);
        xAxis.setAxisMinimum(0);
        xAxis.setTextSize(8);
        xAxis.setYOffset(0f);
        xAxis.setXOffset(0f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {

            private String[] labels = new String[] { "Rating", "CS", "OD", "AR", "HP" };

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Each axis index selects its label; the modulo keeps the index within the five
                // labels, so value 5 would wrap to "Rating".
                return labels[(int) value % labels.length];
            }
        });
        return convertView;
    }
}

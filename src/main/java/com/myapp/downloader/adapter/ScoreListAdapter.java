/*
 * Binds a list of Score entries to rows that show the player's avatar, rank grade, score with max
 * combo, mods, accuracy, hit counts and date. The int constants are bit flags, each a distinct
 * power of two. getView tests the score's enabled-mods value against them to build a long and a
 * short comma-separated mod list. setMode selects how the percentage column is filled; only mode 0
 * shows an accuracy, and rows drawn before the call keep their old text until the list is
 * refreshed. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package com.myapp.downloader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.myapp.downloader.R;
import com.myapp.downloader.bean.Rank;
import com.myapp.downloader.bean.Score;
import com.myapp.downloader.util.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ScoreListAdapter extends BaseAdapter {
    private ArrayList<Score> data;
    private LayoutInflater mLayoutInflater;
    private Context context;
    /**
     * Stays 0 until setMode is called, because an int field starts at zero.
     */
    private int mode;

    /**
     * Zero means no bit is set, which getView shows as the word None with an empty short list.
     */
    public static final int None = 0;
    public static final int NoFail = 1;
    public static final int Easy = 2;
    public static final int NoVideo = 4;
    public static final int Hidden = 8;
    public static final int HardRock = 16;
    public static final int SuddenDeath = 32;
    public static final int DoubleTime = 64;
    public static final int Relax = 128;
    public static final int HalfTime = 256;
    public static final int Nightcore = 512;
    public static final int Flashlight = 1024;
    public static final int Autoplay = 2048;
    public static final int SpunOut = 4096;
    public static final int Autopilot = 8192;
    public static final int Perfect = 16384;
    public static final int key4 = 32768;
    public static final int key5 = 65536;
    public static final int key6 = 131072;
    public static final int key7 = 262144;
    public static final int key8 = 524288;
    public static final int FadeIn = 1048576;
    public static final int Random = 2097152;
    public static final int LastMod = 4194304;

    public ScoreListAdapter(Context context, ArrayList<Score> data) {
        this.context = context;
        this.data = data;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Changing the mode does not redraw rows by itself; only rows bound afterwards use the new
     * value.
     */
    public void setMode(int mode) {
        this.mode = mode;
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
        // The row id is the player's user id, so two scores by the same player share an id.
        return data.get(position).getUserId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.score_item, parent, false);
            holder = new ViewHolder();
            holder.rankImageView = (ImageView) convertView.findViewById(R.id.scoreRankImageView);
            holder.usernameTextView = (TextView) convertView.findViewById(R.id.scoreUsernameTextView);
            holder.scoreTextView = (TextView) convertView.findViewById(R.id.scoreScoreTextView);
            holder.modsTextView = (TextView) convertView.findViewById(R.id.scoreModsTextView);
            holder.percentageTextView = (TextView) convertView.findViewById(R.id.scorePercentageTextView);
            holder.hitsTextView = (TextView) convertView.findViewById(R.id.scoreHitsTextView);
            holder.achievedDateTextView = (TextView) convertView.findViewById(R.id.scoreAchievedDateTextView);
            holder.scorePositionTextView = (TextView) convertView.findViewById(R.id.scorePositionTextView);
            holder.headImageView = (ImageView) convertView.findViewById(R.id.scoreHeadImageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Score score = data.get(position);
        // The avatar address is built from the user id and Utils.avatarTimestamp, and Glide loads
        // it into the recycled image view, replacing what that view showed before.
        Glide.with(context)
                .load("http://a.ppy.sh/" + score.getUserId() + "_" + Utils.avatarTimestamp() + ".png")
                .into(holder.headImageView);

        // The rank text must match a Rank constant's name exactly, since Enum.valueOf throws
        // IllegalArgumentException for any other string and NullPointerException for null.
        switch (Rank.valueOf(score.getRank())) {
            case XH:
                holder.rankImageView.setImageResource(R.drawable.ranking_xh);
                break;
            case SH:
                holder.rankImageView.setImageResource(R.drawable.ranking_sh);
                break;
            case X:
                holder.rankImageView.setImageResource(R.drawable.ranking_x);
                break;
            case S:
                holder.rankImageView.setImageResource(R.drawable.ranking_s);
                break;
            case A:
                holder.rankImageView.setImageResource(R.drawable.ranking_a);
                break;
            case B:
                holder.rankImageView.setImageResource(R.drawable.ranking_b);
                break;
            case C:
                holder.rankImageView.setImageResource(R.drawable.ranking_c);
                break;
            case D:
                holder.rankImageView.setImageResource(R.drawable.ranking_d);
                break;
        }
        holder.usernameTextView.setText(score.getUserName());
        // Locale.US grouping formats 1234567 as "1,234,567" whatever the device language, and the
        // max combo follows in parentheses, as in "(512x)".
        holder.scoreTextView.setText("Score: " + NumberFormat.getNumberInstance(Locale.US).format(score.getScore())
                + " (" + score.getMaxcombo() + "x)");
        String mods = "", modsShort = "";
        int enabledMods = score.getEnabledMods();
        // Zero is handled on its own so that the long list reads None instead of staying empty.
        if (enabledMods == None) {
            mods = "None";
            modsShort = "";
        } else {
            // Each test keeps a single bit with AND; for enabledMods 72 (64 + 8) the Hidden and
            // DoubleTime tests pass, giving "Hidden,DoubleTime," and "HD,DT," before trimming.
            if ((enabledMods & NoFail) == NoFail) {
                mods += "NoFail,";
                modsShort += "NF,";
            }
            if ((enabledMods & Easy) == Easy) {
                mods += "Easy,";
                modsShort += "EZ,";
            }
            if ((enabledMods & NoVideo) == NoVideo) {
                mods += "NoVideo,";
                modsShort += "NV,";
            }
            if ((enabledMods & Hidden) == Hidden) {
                mods += "Hidden,";
                modsShort += "HD,";
            }
            if ((enabledMods & HardRock) == HardRock) {
                mods += "HardRock,";
                modsShort += "HR,";
            }
            if ((enabledMods & SuddenDeath) == SuddenDeath) {
                mods += "SuddenDeath,";
                modsShort += "SD,";
            }
            if ((enabledMods & Relax) == Relax) {
                mods += "Relax,";
                modsShort += "Relax,";
            }
            if ((enabledMods & HalfTime) == HalfTime) {
                mods += "HalfTime,";
                modsShort += "HT,";
            }
            // Nightcore is checked first and DoubleTime only in the else branch, so a value
            // carrying both bits (512 + 64) is listed as Nightcore alone.
            if ((enabledMods & Nightcore) == Nightcore) {
                mods += "Nightcore,";
                modsShort += "NC,";
            } else if ((enabledMods & DoubleTime) == DoubleTime) {
                mods += "DoubleTime,";
                modsShort += "DT,";
            }
            if ((enabledMods & Flashlight) == Flashlight) {
                mods += "Flashlight,";
                modsShort += "FL,";
            }
            if ((enabledMods & Autoplay) == Autoplay) {
                mods += "Autoplay,";
                modsShort += "Autoplay,";
            }
            if ((enabledMods & SpunOut) == SpunOut) {
                mods += "SpunOut,";
                modsShort += "SO,";
            }
            if ((enabledMods & Autopilot) == Autopilot) {
                mods += "Autopilot,";
                modsShort += "Autopilot,";
            }
            if ((enabledMods & Perfect) == Perfect) {
                mods += "Perfect,";
                modsShort += "PF,";
            }
            if ((enabledMods & key4) == key4) {
                mods += "key4,";
                modsShort += "4k,";
            }
            if ((enabledMods & key5) == key5) {
                mods += "key5,";
                modsShort += "5k,";
            }
            if ((enabledMods & key6) == key6) {
                mods += "key6,";
                modsShort += "6k,";
            }
            if ((enabledMods & key7) == key7) {
                mods += "key7,";
                modsShort += "7k,";
            }
            if ((enabledMods & key8) == key8) {
                mods += "key8,";
                modsShort += "8k,";
            }
            if ((enabledMods & FadeIn) == FadeIn) {
                mods += "FadeIn,";
                modsShort += "FI,";
            }
            if ((enabledMods & Random) == Random) {
                mods += "Random,";
                modsShort += "RD,";
            }
            if ((enabledMods & LastMod) == LastMod) {
                mods += "LastMod,";
                modsShort += "LM,";
            }
            // Every appended name ends with a comma, so one trailing character is cut. The length
            // guard covers a nonzero value whose set bits match none of the constants, which
            // leaves both lists empty.
            if (mods.length() > 0)
                mods = mods.substring(0, mods.length() - 1);
            if (modsShort.length() > 0)
                modsShort = modsShort.substring(0, modsShort.length() - 1);
        }
        // Position is zero-based, so the first row is labelled #1.
        holder.scorePositionTextView.setText("#" + (position + 1));
        holder.modsTextView.setText(modsShort);
        switch (mode) {
            case 0:
                // Accuracy weights each hit by its value and divides by 300 per counted object,
                // misses included; with 90, 8 and 2 hits of 300, 100 and 50 and no misses it is
                // (27000 + 800 + 100) / (300 * 100) = 0.93, shown as "93.00%".
                int hundreds = score.getCount100() * 100;
                int fifties = score.getCount50() * 50;
                int threeHundreds = score.getCount300() * 300;
                int hits = score.getCount50() + score.getCount100() + score.getCount300();
                // The cast to double happens before the division, so the fraction is not truncated
                // to an integer.
                double accuracy = (double) (hundreds + fifties + threeHundreds) /
                        (300 * (hits + score.getCountmiss()));
                holder.percentageTextView.setText(String.format("%.2f%%", 100 * accuracy));
                break;
            // Other modes clear the text, so a recycled row does not keep an accuracy from mode 0.
            default:
                holder.percentageTextView.setText("");
                break;
        }

        // The long mod list goes here, while the short one goes to modsTextView; with no mods this
        // line ends with Mod:None.
        holder.hitsTextView.setText("300:" + score.getCount300() + "  " + "100:" + score.getCount100() + "  " +
                "50:" + score.getCount50() + "  " + "Miss:" + score.getCountmiss() + "    Mod:" + mods);
        holder.achievedDateTextView.setText(score.getDate());
        return convertView;
    }

    static class ViewHolder {
        ImageView rankImageView;
        TextView scorePositionTextView;
        ImageView headImageView;
        TextView usernameTextView;
        TextView scoreTextView;
        TextView modsTextView;
        TextView percentageTextView;
        TextView hitsTextView;
        TextView achievedDateTextView;
    }
}

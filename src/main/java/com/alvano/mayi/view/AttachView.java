/*
 * Shows six add-on service options as text chips that the user toggles on and off. Each chip has a
 * boolean flag. A tap flips it and restyles the chip: orange text on shape_text_pre when chosen,
 * black text on shape_text when not. All flags start false each time the activity is created, and
 * the toolbar back arrow closes the screen.
 */
package com.alvano.mayi.view;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alvano.mayi.R;

//附加服务
public class AttachView extends ActionBarActivity implements View.OnClickListener {

    /**
     * Chip views; each pairs with the flag of the same stem below and with the view id of the same
     * name.
     */
    private TextView cleanser;  //除尘
    private TextView insecticide;  //除菌
    private TextView agent;   //防护
    private TextView detergent;   //洗涤剂
    private TextView freshener;   //清新剂
    private TextView hand_washing;   //免洗剂
    /**
     * Selection flags; true means the chip currently shows the chosen style, and they change only
     * in onClick.
     */
    private boolean iscleanser = false;
    private boolean isinsecticide = false;
    private boolean isagent = false;
    private boolean isdetergent = false;
    private boolean isfreshener = false;
    private boolean ishand_washing = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attach_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.accessorial_service);                     //设置标题
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));  //设置标题颜色
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        cleanser = (TextView) findViewById(R.id.cleanser);
        insecticide = (TextView) findViewById(R.id.insecticide);
        agent = (TextView) findViewById(R.id.agent);
        detergent = (TextView) findViewById(R.id.detergent);
        freshener = (TextView) findViewById(R.id.freshener);
        hand_washing = (TextView) findViewById(R.id.hand_washing);
        // The activity is the one listener for all six chips, so onClick dispatches on the clicked
        // view's id.
        cleanser.setOnClickListener(this);
        insecticide.setOnClickListener(this);
        agent.setOnClickListener(this);
        detergent.setOnClickListener(this);
        freshener.setOnClickListener(this);
        hand_washing.setOnClickListener(this);
    }

    /**
     * Each case keeps its flag and styling in step. Example: first tap on cleanser sets iscleanser
     * true with orange text, and a second tap sets it false with black text. An id not listed here
     * does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cleanser:
                // The flag is read before the change, so the branch taken undoes the current look.
                if (iscleanser) {
                    iscleanser = false;
                    cleanser.setTextColor(Color.parseColor("#ff000000"));
                    cleanser.setBackgroundResource(R.drawable.shape_text);
                } else {
                    iscleanser = true;
                    cleanser.setTextColor(Color.parseColor("#ffffab09"));
                    cleanser.setBackgroundResource(R.drawable.shape_text_pre);
                }
                break;
            case R.id.insecticide:
                if (isinsecticide) {
                    isinsecticide = false;
                    insecticide.setTextColor(Color.parseColor("#ff000000"));
                    insecticide.setBackgroundResource(R.drawable.shape_text);
                } else {
                    isinsecticide = true;
                    insecticide.setTextColor(Color.parseColor("#ffffab09"));
                    insecticide.setBackgroundResource(R.drawable.shape_text_pre);
                }
                break;
            case R.id.agent:
                if (isagent) {
                    isagent = false;
                    agent.setTextColor(Color.parseColor("#ff000000"));
                    agent.setBackgroundResource(R.drawable.shape_text);
                } else {
                    isagent = true;
                    agent.setTextColor(Color.parseColor("#ffffab09"));
                    agent.setBackgroundResource(R.drawable.shape_text_pre);
                }
                break;
            case R.id.detergent:
                if (isdetergent) {
                    isdetergent = false;
                    detergent.setTextColor(Color.parseColor("#ff000000"));
                    detergent.setBackgroundResource(R.drawable.shape_text);
                } else {
                    isdetergent = true;
                    detergent.setTextColor(Color.parseColor("#ffffab09"));
                    detergent.setBackgroundResource(R.drawable.shape_text_pre);
                }
                break;
            case R.id.freshener:
                if (isfreshener) {
                    isfreshener = false;
                    freshener.setTextColor(Color.parseColor("#ff000000"));
                    freshener.setBackgroundResource(R.drawable.shape_text);
                } else {
                    isfreshener = true;
                    freshener.setTextColor(Color.parseColor("#ffffab09"));
                    freshener.setBackgroundResource(R.drawable.shape_text_pre);
                }
                break;
            case R.id.hand_washing:
                if (ishand_washing) {
                    ishand_washing = false;
                    hand_washing.setTextColor(Color.parseColor("#ff000000"));
                    hand_washing.setBackgroundResource(R.drawable.shape_text);
                } else {
                    ishand_washing = true;
                    hand_washing.setTextColor(Color.parseColor("#ffffab09"));
                    hand_washing.setBackgroundResource(R.drawable.shape_text_pre);
                }
                break;
        }
    }
    /**
     * Home is handled here and returns true, so the superclass is not asked to handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

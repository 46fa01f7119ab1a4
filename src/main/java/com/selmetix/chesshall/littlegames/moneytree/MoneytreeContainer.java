/*
 * Places ten fruit image views over a tree picture by scaling fixed coordinates from a 440x512
 * reference image to the view's real size, and animates one randomly picked, still visible fruit
 * falling. fruitDropDownAction gets an index from getRandomShowFruit and starts a
 * TranslateAnimation. Its distance scales with the view height, but its duration depends only on
 * reference units. When the animation ends, the listener is told and the fruit is set to GONE.
 * Child visibility is the shared state: hidden fruits are skipped by picking and shaking, and once
 * none is left all are shown again.
 */
package com.selmetix.chesshall.littlegames.moneytree;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selmetix.chesshall.R;

import java.util.ArrayList;

/**
 * 摇钱树总容器
 */
public class MoneytreeContainer extends RelativeLayout {
    private ImageView[] allTreeFruits; //果实集合
    final int y_offset = -228; //y轴偏移量
    final int x_offset = -20; //x轴偏移量
    final int origin_full_width = 440; //原图坐标系的宽度
    final int origin_full_height = 512; //原图坐标系的高度
    /*
     *  10个果实在原图（440*512）坐标系中的位置
     *  注意，这个坐标是按照安卓的坐标系，也就是左上角为原点，向右为x轴正方形，向下为y轴正方向
     */
    final PointF[] origin_fruit_locs = {
        new PointF(120,  12), new PointF(260,  57),
        new PointF(65,   112),new PointF(295,  122),
        new PointF(141,  142),new PointF(230,  152),
        new PointF(340,  198),new PointF(20,   208),
        new PointF(240,  227),new PointF(90,   232)
    };
    /**
     * Y in reference units where a fall ends; the fall length for a fruit is POSITION_BOTTOM minus
     * its y plus 10.
     */
    private final int POSITION_BOTTOM = 425;//果实下落结束的时候，距离顶部的坐标，该值越大表示果实越靠近底部 
    final RectF origin_clickable_area = new RectF(148,418,296,469); //可点击区域（原图坐标系）
    /**
     * Follows the coordinate table, so it is 10 and stays in step with the table.
     */
    final int max_fruit_count = origin_fruit_locs.length; //果实数量
    RectF clickable_area = new RectF(); //缩放之后的可点击区域的最终展现坐标
    private int mSelectFruitIndex = 0;
    private final float SPEED = 0.509f; //果实下落的速度
    int increasing_idx;
    int decreasing_idx;

    public MoneytreeContainer(Context context) {
        super(context);
        init();
    }

    public MoneytreeContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MoneytreeContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    //初始化10个果实
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        allTreeFruits = new ImageView[max_fruit_count];
        for(int i = 0; i < max_fruit_count; i++){
        	allTreeFruits[i] = (ImageView)inflater.inflate(R.layout.moneytree_fruit_img, null);
        	// Children are added in index order, so getChildAt(i) in onLayout is allTreeFruits[i]
        	// as long as these are the first children.
        	addView(allTreeFruits[i]);
        }
    }
    /*
     * 果实下落
     */
    public void fruitDropDownAction(){
    	mSelectFruitIndex = getRandomShowFruit();
    	if(mSelectFruitIndex == -1){
    		for(int i = 0; i < allTreeFruits.length ; i++ ){
    			allTreeFruits[i].setVisibility(VISIBLE);
    		}
    		stopShakeFruits();
    		fruitDropDownAction();
    	}else{
        //这里指定要下落的果实的动画
    	final ImageView fruitToDrop = allTreeFruits[mSelectFruitIndex];
        // Example: fruit 0 at y=12 in a view 1024 px high falls (425-12+10)*1024/512 = 846 px, and
        // a zero height before layout gives no movement.
        float posY = origin_fruit_locs[mSelectFruitIndex].y;
        //下落的y轴长度要比最终距离多出10
        float height = (POSITION_BOTTOM - posY + 10) * getHeight() / origin_full_height;
        // The duration is (distance in image units)/SPEED ms. Fruit 0
        // takes 423/0.509, about 831 ms, on every screen.
        float duration = (POSITION_BOTTOM - posY + 10) / SPEED;//像素/毫秒
        // Only the drawn image moves; the view's layout position stays where onLayout put it.
        TranslateAnimation translateAnimation = new TranslateAnimation(0,0,0,height);
        // The cast truncates, so 831.04 ms becomes 831.
        translateAnimation.setDuration((int)duration);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The listener runs before the fruit is set to GONE, so during the callback this
				// fruit still counts as visible.
				if(mListener != null)
					mListener.onDropDownEnd();
				// GONE removes this fruit from getRandomShowFruit and from shaking until all are
				// reset.
				fruitToDrop.setVisibility(GONE);
			}
		});
        fruitToDrop.startAnimation(translateAnimation);
    	}

    }
    /*
     * 摇钱树动画回调
     */
    private MoneyTreeListener mListener;
	public interface MoneyTreeListener{
    	public void onDropDownEnd();
    }
    
    /**
     * Holds one listener; a new call replaces the old one, and null is allowed because the
     * callback checks for it.
     */
    public void setMoneyTreeListener(MoneyTreeListener listener){
    	this.mListener = listener;
    }

    //判断某个果实是否还未摇落
	private boolean isVisiable(View v) {
		// Only VISIBLE counts, so INVISIBLE and GONE both count as already dropped.
		if(v.getVisibility() == VISIBLE)
			return true;
		return false;
	}
	//果实摇晃
    public void shakeFruits() {
        // Starts the background frame animation of each visible fruit; backgrounds that are not
        // AnimationDrawable are left alone.
        for(int i = 0 ; i<max_fruit_count ; i++){
        	if(isVisiable(allTreeFruits[i])){
        		Drawable d = allTreeFruits[i].getBackground();
        		if(d instanceof AnimationDrawable){
        			((AnimationDrawable) d).start();
        		}
        	}
        }
         
    }
    //果实停止摇晃
    public void stopShakeFruits() {
        for(int i = 0 ; i<max_fruit_count ; i++){
        	if(isVisiable(allTreeFruits[i])){
        		Drawable d = allTreeFruits[i].getBackground();
        		if(d instanceof AnimationDrawable){
        			AnimationDrawable ad = ((AnimationDrawable) d);
        			//加上selectDrawable(0)，回到第一帧
        			ad.stop();
        			ad.selectDrawable(0);
        		}
        	}
        }
    }
    /*
     * 摇落一个果实后，在现有果树上随机找出要摇落的一个果实
     */
    private  int getRandomShowFruit()
    {
    	// Holds the indices of visible fruits, not the views.
    	ArrayList<Integer> showFruits = new ArrayList<Integer>();
    	//1.收集未下落的果实(也就是VISIBLE)
    	View v = null;
    	for(int i = 0; i < max_fruit_count; i++)
    	{
    		v = allTreeFruits[i];
    		if(isVisiable(v))
    			showFruits.add(i);
    	}
    	//2.随机出要摇落的
    	if(showFruits.size()!=0){
    		// Math.random() is in [0,1), so the index is in 0..size-1; with 3 visible fruits, 0.7
    		// gives (int)2.1 = 2.
    		int index = (int) (Math.random() * showFruits.size());
    		mSelectFruitIndex = showFruits.get(index);
    	}
    	else{
    		mSelectFruitIndex=-1;
    		//当果实摇完，重置果实
    		for(int i = 0; i < allTreeFruits.length; i++)
    		{
    			// With every fruit visible again, the recursive call below finds all ten and
    			// returns after one level.
    			allTreeFruits[i].setVisibility(VISIBLE);
    		}
    		mSelectFruitIndex = getRandomShowFruit();

    	}
    	// The chosen index is both stored in mSelectFruitIndex and returned.
    	return mSelectFruitIndex;
    }

    /*
     * 界面排列，坐标换算
     */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = getWidth();
		int h = getHeight();
		
		int count = getChildCount();
		// Only the first ten children are positioned; any later child gets no layout here.
		count = Math.min(count, max_fruit_count);

		// Each fruit is a square one fifth of the view width, for example 88x88 in a view 440
		// wide.
		int one_w =  w / 5;
		int one_h = one_w;
		int x;
		int y;
		View v;
		for(int i = 0; i < count; i++){
			v = getChildAt(i);
			//坐标换算
			x = (int) (origin_fruit_locs[i].x * w / origin_full_width);
			y = (int) (origin_fruit_locs[i].y * h / origin_full_height);
			v.layout(x, y, x + one_w, y + one_h);
		}
		
		//可点击区域坐标换算
		clickable_area.right = origin_clickable_area.right * w / origin_full_width;
		clickable_area.left = origin_clickable_area.left * w / origin_full_width;
		clickable_area.top = origin_clickable_area.top * h / origin_full_height;
		clickable_area.bottom = origin_clickable_area.bottom * h / origin_full_height;
		
	}

}

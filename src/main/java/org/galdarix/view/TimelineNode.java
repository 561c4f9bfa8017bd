/*
 * Draws one timeline node: a vertical line through the horizontal centre, a set of circles near
 * the top, and a triangular pointer on the side where the text sits. calPosition recomputes every
 * coordinate from the current width and top padding on each onDraw. The line, white-circle and
 * triangle paints are static and shared by all instances, while the node paint belongs to each
 * view, so setNodeColor affects only one node. Neither setter calls invalidate, so a change shows
 * on the next redraw.
 */
package org.galdarix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 在父亲View的未中间的位置画一个竖直线段，在竖直线段中间切两点，放一个NODE_WINDTH的实心圆，再在两点中间放置一个WHITE_WIDTH的空心圆，在NODE_WIDTH和WHITE_WIDTH中间放个个INNER_NODE_WIDTH的实心圆。
 * 用的时候一定要注意约束去限制好Marign的位置，不然可能看不出。
 */
public class TimelineNode extends View {

	public enum TextLocation {Left, Right}

	/**
	 * Diameter of the outer node circle; its radius of 15 also offsets the circle centre below the
	 * top padding.
	 */
	public static final int NODE_WIDTH = 30;//节点的画布宽度
	public static final int WHITE_WIDTH = 20;//中间的白色圆
	public static final int INNER_NODE_WIDTH = 10;//最里面内部的小圆点

	public static final int LINE_WIDTH = 3;//直线的宽度
	public static final int LINE_COLOR = Color.rgb(183, 188, 201);//直线颜色

	public static final int triangleWidth = 11;//三角形的宽度
	public static final int triangleHeight = 22;//三角形的高度

	private static Paint whiteCirclePaint;//画白色圆
	private static Paint linePaint;//画竖直的线
	private static Paint triPaint;//画三角形
	private Paint circlePaint;//画两端节点

	private int topLineHeight = 0;//上线段的高度
    private int triangle2CirCleGap=0;//三角形距离圆的距离
	/**
	 * Reused for each draw to avoid allocating a new array; index 0 is x and index 1 is y.
	 */
	private final int[] circleCenterPoint = new int[2];//一个大节点的中心点,x,y
    private TextLocation textLocation=TextLocation.Right;

	static {
		whiteCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		whiteCirclePaint.setColor(Color.WHITE);

		linePaint = new Paint();
		linePaint.setStrokeWidth(4);
		linePaint.setColor(LINE_COLOR);

		triPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		triPaint.setColor(Color.parseColor("#f1f1f1"));
		triPaint.setStrokeWidth(2);
		triPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		triPaint.setAntiAlias(true);

	}
	public TimelineNode(Context context) {
		super(context);
		circlePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setColor(Color.RED);
	}

	public TimelineNode(Context context, AttributeSet attrs) {
		super(context, attrs);
		circlePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setColor(Color.RED);
	}

	public TimelineNode(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		circlePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setColor(Color.RED);
	}

	/**
	 * 设置节点中的节点颜色
	 * @param color 节点颜色
	 */
	public void setNodeColor(int color){
		circlePaint.setColor(color);
	}

    /**
     * 设置文字出现在时间轴哪一侧
     * @param location 枚举类，文字出现在左侧还是右侧？
     */
    public void setTextLocation(TextLocation location) {
        textLocation=location;
    }

	//画三角形
    private void drawLeftTri(Canvas canvas) {
        Path path=new Path();
        path.setFillType(Path.FillType.EVEN_ODD);//设置填充方式
        // The tip lies a radius plus the gap to the left of the centre, and the base lies 11
        // further left. With a width of 100 the tip is at 11 and the base at 0.
        int tmp=circleCenterPoint[0]-NODE_WIDTH/2-triangle2CirCleGap;//中点距离三角形顶点距离
        path.moveTo(tmp,circleCenterPoint[1]);//设置起点
        path.lineTo(tmp-triangleWidth,circleCenterPoint[1]-triangleHeight/2);//第二个点
        path.lineTo(tmp-triangleWidth,circleCenterPoint[1]+triangleHeight/2);//第三个点
        path.close();//最后一个点盖上
        canvas.drawPath(path,triPaint);//画出来
    }

    private void drawRightTri(Canvas canvas) {
        // With a width of 100 the tip is at 50+15+24=89 and the base is at 100, on the view's
        // right edge.
        int tmp=circleCenterPoint[0]+NODE_WIDTH/2+triangle2CirCleGap;//中点距离顶点距离
        Path path=new Path();
        path.setFillType(Path.FillType.EVEN_ODD);//设置填充方式
        path.moveTo(tmp,circleCenterPoint[1]);
        path.lineTo(tmp+triangleWidth,circleCenterPoint[1]-triangleHeight/2);
        path.lineTo(tmp+triangleWidth,circleCenterPoint[1]+triangleHeight/2);
        path.close();
        canvas.drawPath(path,triPaint);
    }
	/**
	 * 计算基本的坐标位置
	 */
	private void calPosition() {
		final int width = getWidth();
        // The node is placed just below the top padding, so the padding controls its vertical
        // position.
        topLineHeight = getPaddingTop();

		// The gap puts the triangle's base on the view edge, because half the triangle's height
		// equals its width. For example, a width of 100 gives (100-22-30)/2=24. Widths smaller
		// than 52 make the gap negative.
		triangle2CirCleGap= (width - triangleHeight - NODE_WIDTH) / 2;//算出两个得了

		circleCenterPoint[0] = width >> 1;//x从宽度来
		circleCenterPoint[1] = topLineHeight + (NODE_WIDTH >> 1);//y差一次
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//FIXME: 暂时宽假设宽度合适

		calPosition();//这个方法一定要调用，不然无法看到

        // Only one triangle is drawn, pointing away from the node toward the text side.
        switch (textLocation){
            case Left:
                drawLeftTri(canvas);
                break;
            case Right:
                drawRightTri(canvas);
                break;

        }

		final int height = getHeight();
		/*
		竖直线
		 */
		canvas.drawLine(circleCenterPoint[0], 0, circleCenterPoint[0], height, linePaint);

		/*
		画圆
		 */
		//红色的圆点
		canvas.drawCircle(circleCenterPoint[0], circleCenterPoint[1], NODE_WIDTH >> 1, circlePaint);

		//白色的空达圆
		canvas.drawCircle(circleCenterPoint[0], circleCenterPoint[1], INNER_NODE_WIDTH, whiteCirclePaint);

		//节点颜色的小圆点
		canvas.drawCircle(circleCenterPoint[0], circleCenterPoint[1], (INNER_NODE_WIDTH >> 1), circlePaint);

	}

}

/*
 * Shows one order's header and its payment gateways, and starts an Alipay payment when the
 * matching gateway row is tapped. initView reads the order id and type from the intent and hands
 * headLoadCallBack to OrdersService.showOrders; that callback inflates the header, fills it and
 * binds the adapter. Row 0 of the list is the header, and the other rows are gateways whose click
 * listener is this activity. doOnClick sends the Alipay code to goAlipay, which fetches pay
 * parameters, runs the SDK on a new thread and posts the result string to mHandler for a toast.
 */
package org.galdarix.activitys;

import android.annotation.SuppressLint;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.galdarix.R;
import org.galdarix.bean.Orders;
import org.galdarix.bean.PayGeteway;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.AlipayResult;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.OrdersService;

/**订单支付详情.
 */
public class ShowOrdersActivity extends BaseActivity {

    /**
     * Built in initView before the order is requested, so it is ready when initHead formats the
     * valid time.
     */
    private SimpleDateFormat dateTimeFormat;
    private ListView listView;
    private Long orderId;
    private String orderType;
    /**
     * Header view shown as list row 0; it stays null until headLoadCallBack receives an order.
     */
    View orderContentView;
    private OrderDetailListAdapter orderDetailListAdapter;
    private OrdersService ordersService = OrdersService.getInstance();
    private Orders order = null;
    private LoadCallback headLoadCallBack = new LoadCallback() {
        @Override
        public void execute(CallbackResult callResult, Object... args) {
            // args[0] must be the loaded Orders; a null order shows an error toast and closes the
            // screen instead of building any views.
            order = (Orders) args[0];
            if (order == null) {
                Toast.makeText(ShowOrdersActivity.this, "数据异常", Toast.LENGTH_LONG).show();
                finish();
            } else {
                // The header must be inflated first, because initHead looks up views inside it and
                // the adapter returns it for position 0.
                orderContentView = createActivityContentView();
                initHead();
                initData();
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The result is parsed before the switch, so it is built for every message, even ones
            // whose code is then ignored.
            AlipayResult payResult = new AlipayResult((String) msg.obj);

            switch (msg.what) {
            // Code 1 is what the pay thread in goAlipay sends; codes 1 and 2 both show the parsed
            // result text.
            case 1:
            case 2:
                ToastUtil.showToast(ShowOrdersActivity.this, payResult.getResult());
                break;
            default:
                break;
            }

        }
    };

    @Override
    public void initView() {
        findViewById(R.id.oderActivityDetailBtnReturn).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.orderDetailListView);
        // A fully transparent selector, so tapped rows show no highlight.
        listView.setSelector(new ColorDrawable(0));
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Falls back to 0 when the intent carries no order id.
        orderId = getIntent().getLongExtra("orderId", 0L);
        orderType = getIntent().getStringExtra("orderType");
        // The rest of the screen is built only inside headLoadCallBack.
        ordersService.showOrders(this, orderId, orderType, headLoadCallBack);
    }
    
    private void initData() {
        orderDetailListAdapter = new OrderDetailListAdapter();
        listView.setAdapter(orderDetailListAdapter);
        orderDetailListAdapter.setPayMethods(order.getPayMethods());
        orderDetailListAdapter.notifyDataSetChanged();
    }
    private View createActivityContentView() {
        View v = getLayoutInflater().inflate(R.layout.list_item_order_detail_top, null);
        return v;
    }

    /**
     * Position 0 is the header and position n maps to payMethods[n-1]; with 3 gateways getCount is
     * 4, and position 2 reads payMethods.get(1).
     */
    private class OrderDetailListAdapter extends BaseAdapter {
        List<PayGeteway> payMethods;
        OrderDetailListAdapter() {

        }
        void setPayMethods(List<PayGeteway> payMethods) {
            this.payMethods = payMethods;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {

            // The extra 1 is the header row, so a null or empty list still shows the header.
            return (payMethods == null ? 0 : payMethods.size()) + 1;
        }

        @Override
        public Object getItem(int position) {

            // For the header row this returns the boxed Integer 0, not a gateway.
            return position == 0 ? 0 : payMethods.get(position - 1);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public int getItemViewType(int position) {

            // Two view types keep ListView from passing the header in as convertView for a gateway
            // row, so a recycled row always has a PayMethodItemViewHolder tag.
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {

            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                // The same header instance is returned every time, and convertView is ignored.
                return orderContentView;
            } else {
                View item = null;
                if (convertView == null) {
                    item = getPayMethodItemView();
                } else {
                    item = convertView;
                }
                if (payMethods != null) {
                    fillGetewayItem(item, payMethods.get(position - 1));
                }
                return item;
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

            // Only non-null observers are passed on to the base class.
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }
    }
    @Override
    public void doOnClick(View view) {
        switch(view.getId()){
        case R.id.oderActivityDetailBtnReturn:finish();break;
        // The tapped view is a gateway row's layout, whose tag holds the gateway code set in
        // fillGetewayItem.
        case R.id.gatewayDetailInfo:
            String gatewayCode = (String) view.getTag();
            // Only the "aliSecuritypay" code starts a real payment; any other code just shows a
            // toast with that code.
            if ("aliSecuritypay".equals(gatewayCode)) {
                goAlipay(gatewayCode);
            } else {
                ToastUtil.showToast(this, "调用支付网关" + view.getTag());
            }
            break;
        default: break;
        }
    }

    private void goAlipay(String gatewayCode) {
        ordersService.getOrdersPayParams(orderId, gatewayCode, orderType, this, new LoadCallback() {

            @Override
            public void execute(CallbackResult callResult, Object... args) {
                // args[0] is the order info string that is passed unchanged to AliPay.pay.
                final String orderInfo = (String) args[0];
                Log.v("pay", orderInfo);
                // pay runs on a new thread, and its result comes back through mHandler with what =
                // 1, so the toast is shown on the thread that created the handler.
                Thread payThread = new Thread() {
                    public void run() {
                        AliPay alipay = new AliPay(ShowOrdersActivity.this, mHandler);
                        String result = alipay.pay(orderInfo);
                        Log.v("pay", "result = " + result);
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }
                };
                payThread.start();
            }
        });
    }
    @Override
    protected int getContentView() {
        return R.layout.activity_orders_pay;
    }
    
    /**
     * A ViewHolder is created and cached in the container's tag the first time; later calls reuse
     * it. The valid time is formatted with the yyyy-MM-dd HH:mm:ss pattern.
     */
    public void initHead(){
        View view = orderContentView.findViewById(R.id.activity_detail_head_container);
        ViewHolder vh = (ViewHolder) view.getTag();
        if (vh == null) {
            vh = new ViewHolder(view);
            view.setTag(vh);
        }
        vh.orderSubject.setText(order.getOrderSubject());
        vh.orderNo.setText(order.getOrderNo());
        vh.orderDiscription.setText(order.getDescription());
        vh.orderPayValidTime.setText("支付有效时间：" + dateTimeFormat.format(order.getValidTime()) + "前进行支付");
        vh.orderAmount.setText(order.getAmount());
    }
    /**
     * Each new row carries its holder in its tag, and fillGetewayItem reads that tag back.
     */
    private View getPayMethodItemView() {
        View view = getLayoutInflater().inflate(R.layout.fragment_paygateway, null);
        view.setTag(new PayMethodItemViewHolder(view));
        return view;
    }

    private void fillGetewayItem(View item, PayGeteway p) {

        PayMethodItemViewHolder vh = (PayMethodItemViewHolder) item.getTag();
        ImageView imageView = vh.gatewayListItemIcon;
        // The icon URL is built from the gateway's icon id and loaded into the row's ImageView.
        YGMApplication.displayIcon(ImageUtil.getImageUrl(p.getIconId(), "", this), imageView);
        // doOnClick reads this tag to choose the payment path.
        vh.gatewayLayout.setTag(p.getGatewayCode());
        WidgetUtil.setText(vh.gatewayListItemSubject, p.getGatewayName());
        WidgetUtil.setText(vh.gatewayListItemText, p.getDescription());
    }

    /**
     * Caches the header's text views so initHead does not repeat the lookups.
     */
    private class ViewHolder {

        TextView orderSubject;
        TextView orderDiscription;
        TextView orderPayValidTime;
        TextView orderNo;
        TextView orderAmount;

        ViewHolder(View view) {
            orderSubject = (TextView) view.findViewById(R.id.orderSubject);
            orderDiscription = (TextView) view.findViewById(R.id.orderDiscription);
            orderPayValidTime = (TextView) view.findViewById(R.id.orderPayValidTime);
            orderNo = (TextView) view.findViewById(R.id.orderNo);
            orderAmount = (TextView) view.findViewById(R.id.orderAmount);
        }
    }
    private class PayMethodItemViewHolder {

        LinearLayout gatewayLayout;
        ImageView gatewayListItemIcon;
        TextView gatewayListItemSubject;
        TextView gatewayListItemText;

        PayMethodItemViewHolder(View item) {

            gatewayLayout = (LinearLayout) item.findViewById(R.id.gatewayDetailInfo);
            // The listener is set once per inflated row, and recycled rows keep it.
            gatewayLayout.setOnClickListener(ShowOrdersActivity.this);
            gatewayListItemIcon = (ImageView) item.findViewById(R.id.gatewayListItemIcon);
            gatewayListItemSubject = (TextView) item.findViewById(R.id.gatewayListItemSubject);
            gatewayListItemText = (TextView) item.findViewById(R.id.gatewayListItemText);
        }
    }

}

/*
 * Builds and at once shows a popup list of strings next to an anchor view: the constructor
 * inflates the layout, fills a ListView through an ArrayAdapter, sizes the popup from the widest
 * string plus paddings, margins and, on Lollipop and later, elevation, then shows it offset from
 * the anchor. A tap on a row is passed to the listener set through setDropdownViewListener, and
 * the popup is then dismissed. Because showing happens inside the constructor, that listener can
 * only be attached once the popup is already on screen.
 */
package com.samsung.sphoto.util.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.sphoto.R;

/**
 * show PopUpWindow for selecting Setting Menu
 */
public class DropdownView extends PopupWindow {

    // 팝업 아이템 선택시 콜백을 연결하기 위한 리스너 설정
    private DropdownViewListener mDropdownViewListener;

    /**
     * @param context
     * @param anchor
     * @param items
     */
    public DropdownView(final Context context, final View anchor, final String[] items) {
        // The window itself wraps its content; the real size is fixed later on the inner layout.
        super(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        setOutsideTouchable(true);
        setFocusable(true);
        Resources resources = context.getResources();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout contentHolder = (RelativeLayout) inflater.inflate(
                R.layout.dropdown_view_setting, null, false);
        ListView listView = (ListView) contentHolder.findViewById(R.id.dropdown_listview);
        ArrayAdapter<String> stringArray = new ArrayAdapter<String>(
                context, R.layout.dropdown_list_item, R.id.textView, items);

        listView.setAdapter(stringArray);
        // Field initializers run after super() returns and before the rest of this body, so
        // mOnItemClickListener is already assigned here.
        listView.setOnItemClickListener(mOnItemClickListener);

        // 팝업창 너비 계산.
        Rect bounds = new Rect();

        // This row view is inflated only to borrow its TextView paint, so measurements use the
        // same text size and typeface as the list rows; it is never added to the popup.
        RelativeLayout item_layout = (RelativeLayout) inflater.inflate(
                R.layout.dropdown_list_item, null, false);
        TextView item = (TextView) item_layout.findViewById(R.id.textView);

        // get string's pixel value and find max width
        Paint textPaint = item.getPaint();
        // Keeps the largest tight text width; with an empty items array width stays 0. For
        // example, widths 30 and 42 give 42.
        int width = 0;
        for (String string : items) {
            textPaint.getTextBounds(string, 0, string.length(), bounds);
            if (width <= bounds.width()) width = bounds.width();
        }

        // Padding and background margin are counted on both sides: with padding 16, bg padding 4
        // and margin 2, 2*(16+6)=44 is added, so 42 becomes 86.
        float padding = resources.getDimension(R.dimen.dropdown_view_setting_padding_left);
        float bgMargin = resources.getDimension(R.dimen.dropdown_setting_bg_padding)
                + resources.getDimension(R.dimen.dropdown_setting_bg_margin);
        // add paddings to text width
        width += (int) (2 * (padding + bgMargin));

        // get popup view height
        int height = (int) (resources.getDimension(R.dimen.dropdown_item_height) * items.length
                + resources.getDimension(R.dimen.dropdown_view_setting_padding_top) * 2);

        // 5.0 이상에서만 Elevation 적용
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // Elevation adds its shadow room twice to height and once to width; with elevation 4, 160
        // becomes 168 and 86 becomes 90, the compound assignment truncating the float.
        if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            contentHolder.findViewById(R.id.dropdown_listview).setElevation(
                    resources.getDimension(R.dimen.dropdown_view_setting_elevation));
            height += resources.getDimension(R.dimen.dropdown_view_setting_elevation) * 2;
            width += resources.getDimension(R.dimen.dropdown_view_setting_elevation);
        }

        // The computed size is forced on the inner layout so the list cannot grow beyond it.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        contentHolder.findViewById(R.id.dropdown_layout).setLayoutParams(lp);

        setContentView(contentHolder);

        // 팝업창 위치를 앵커뷰 기준으로 조정한다.
        int nLeft = width - anchor.getLayoutParams().width / 2;
        int nTop = anchor.getLayoutParams().height / 2;
        showAsDropDown(anchor, -nLeft, -nTop);
    }

    // 팝업의 아이템 변경 설정 리스너
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // With no listener set, a tap does nothing and the popup stays open.
            if (mDropdownViewListener != null) {
                mDropdownViewListener.onItemClick(parent, view, position, id);
                dismiss();
            }
        }
    };

    /**
     * 팝업 설정값 콜백을 정의한다.
     */
    public interface DropdownViewListener {
        /**
         * 아이템 선택 콜백 참고 {http://developer.android.com/reference/android/widget/AdapterView.OnItemClickListener.html}
         *
         * @param parent   선탁된 아이템을 가진 부모 클래스
         * @param view     선택된 화면 정보
         * @param position 선택된 아이템 위치
         * @param id       위치값중 아이디
         */
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    /**
     * Replaces any earlier listener; passing null turns row taps into no-ops.
     */
    public void setDropdownViewListener(
            DropdownViewListener onDropdownViewListener) {
        this.mDropdownViewListener = onDropdownViewListener;
    }
}

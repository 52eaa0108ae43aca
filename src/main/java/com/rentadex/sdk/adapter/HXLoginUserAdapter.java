/*
 * Builds the rows of the saved-account login list from a list of maps. Each TextView named in
 * itemIDs gets the map value under the matching key in flag, or a fixed tourist label when the
 * adapter is built for a tourist. Each row's delete control removes the stored user through
 * HXUtil, drops the row, refreshes the list, and resets the login screen if the deleted user is
 * the current one.
 */
package com.rentadex.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentadex.sdk.R;
import com.rentadex.sdk.Util.HXUserData;
import com.rentadex.sdk.Util.HXUtil;
import com.rentadex.sdk.Util.ResId;
import com.rentadex.sdk.fragment.LoginViewFragment;

import java.util.List;
import java.util.Map;

public class HXLoginUserAdapter extends BaseAdapter {
    private Context              m_context = null;
    private LayoutInflater       m_inflater;
    private List<Map<String, Object>> m_list;  // 列表数据
    /**
     * flag and itemIDs are parallel arrays. flag[i] is the map key for the view with id
     * itemIDs[i], so itemIDs must be at least as long as flag.
     */
    private String[]                  m_flag;  // Map的对应关系
    private int[] m_itemIDs;
    private int    m_layoutID;
    private boolean m_isTourist;


    public HXLoginUserAdapter(Context context, List<Map<String, Object>> list,
                              int layoutID, String[] flag, int[] itemIDs, boolean isTourist) {
        m_context = context;
        m_inflater = LayoutInflater.from(context);
        m_list = list;
        m_layoutID = layoutID;
        m_flag = flag;
        m_itemIDs = itemIDs;
        m_isTourist = isTourist;
    }

    @Override
    public int getCount() {
        return m_list.size();
    }

    @Override
    public Object getItem(int pos) {
        // Rows are read from m_list by position, so these fixed values are not used for display.
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        // A fresh row is inflated on every call, and the recycled view passed in is ignored.
        v = m_inflater.inflate(m_layoutID, null); // 实例化了一个"项目布局"
        final int count = m_flag.length;
        View item = null;
        for (int i = 0; i < count; i++) {
            item = v.findViewById(m_itemIDs[i]);
            if (item instanceof TextView) {// 进行类型判断
                TextView text = (TextView) item;
                if (m_isTourist == true) {
                    String strAccount = m_context.getString(R.string.rentadex_login_tourist);
                    text.setText(strAccount + "@" + HXUtil.s_account_type_tourist);
                } else {
                    // The map value must be a String, or the cast throws ClassCastException.
                    text.setText((String)m_list.get(position).get(m_flag[i]));
                }
            }
        }

        View delButn = v.findViewById(ResId.getResId("id", "rentadex_login_list_dele"));
        if (delButn != null) {
            delButn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The fixed key is read whatever flag holds. A missing value becomes the text
                    // "null".
                    String userName = String.valueOf(m_list.get(position).get("rentadex_login_list_user_name"));
                    HXUtil.getInstance().deleteUserData(m_context, userName);
                    // remove the item
                    m_list.remove(position);
                    // reload list
                    notifyDataSetChanged();
                    // s_curUserName must be non-null here, or equals throws.
                    if (HXUserData.s_curUserName.equals(userName)) {
                        if (LoginViewFragment.s_loginFragment != null) {
                            LoginViewFragment.s_loginFragment.resetUser();
                        }
                    }
                }
            });
        }
        return v;
    }
}

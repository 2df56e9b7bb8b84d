/*
 * Shows a list of FAQ questions fetched over the network, and lets the user open one or contact
 * support. onCreateView connects a single-column RecyclerView to FAQRecyclerAdapter, shows a
 * blocking spinner and starts the FAQ request. The adapter reads the same ArrayList that the
 * completion handler later refills; on failure the handler shows an error dialog instead. Row taps
 * pass from the ViewHolder through OnItemClickListener to the host MainActivity, and the help text
 * opens GetHelpDialogFragment. Context and spinner are tracked across attach, view destruction and
 * detach, so a late reply is ignored once the fragment is detached or its activity is finishing.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.FAQsResponse;
import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.zentetec.light.common.dialog.BaseDialogFragment;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FAQFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FAQFragment extends Fragment {
    RecyclerView questionsView;
    FAQRecyclerAdapter adapter;
    KProgressHUD hud;
    /**
     * The adapter holds this same reference, so clearing or filling it here changes what the list
     * shows without handing the adapter a new list.
     */
    ArrayList<FAQsResponse.FAQObject> allFAQObjects  = new ArrayList<>();
    /**
     * Set in onAttach and cleared in onDetach; the network callback and the item click test it to
     * know whether the fragment is still attached.
     */
    private Context mContext;
    private TextView textView17;
    private ImageView iv_logo;
    private TextView getHelp;
    public FAQFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FAQFragment.
     */

    public static FAQFragment newInstance() {

        // Takes no arguments, so no Bundle is set on the new fragment.
        return  new FAQFragment();
    }

    View mView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_faq, container, false);
        questionsView = (RecyclerView) mView.findViewById(R.id.faq_results_recyclerview);
        textView17 = (TextView) mView.findViewById(R.id.textView17);
        iv_logo = (ImageView) mView.findViewById(R.id.imageView20);
        getHelp = (TextView) mView.findViewById(R.id.tv_getHelp);

        // Must follow the findViewById calls above, because changeSizeforTab uses the fields they
        // assign.
        if(AppUtils.isTablet())
            changeSizeforTab();
        adapter = new FAQRecyclerAdapter();
        // Must happen before setAdapter, since getItemCount reads the list without a null check.
        adapter.setAllDevices(allFAQObjects);
        adapter.SetOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (mContext instanceof MainActivity) {
                    if (allFAQObjects != null) {
                        // The position was already checked against NO_POSITION in the ViewHolder,
                        // and it indexes the same list the adapter binds from, so the tapped row
                        // and the chosen object match.
                        FAQsResponse.FAQObject selectedRepresentation = allFAQObjects.get(position);
                        if (selectedRepresentation != null) {
                            Log.d("FAQFragment:", "Did Click a FAQ: " + selectedRepresentation.getId());
                            ((MainActivity) mContext).didClickAFAQ(selectedRepresentation);
                        }
                    }
                }
            }
        });
        // A grid with a span count of 1 lays the rows out as a single column.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1);
        questionsView.setLayoutManager(layoutManager);
        questionsView.setAdapter(adapter);

        // Built from mContext, which onAttach sets before onCreateView runs; it is not
        // cancellable, so it stays up until the callback or onDestroyView dismisses it.
        hud = KProgressHUD.create(mContext)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("FAQ")
                .setDetailsLabel("Loading all FAQs from system.\nPlease Wait...")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f);
        hud.show();

        NetworkCenter.requestToGetFAQs(new NetworkCenter.GetFAQsCompletionHandler() {
            public void onCompletion(ArrayList<FAQsResponse.FAQObject> faqObjectsList) {
                // Returns early when the fragment is detached or its activity is gone or
                // finishing, so no dialog or adapter update targets a dead screen; the HUD is then
                // left to onDestroyView.
                if (mContext == null || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // onDestroyView nulls hud, so a reply that arrives after the view is destroyed but
                // before detach skips this dismiss.
                if (hud != null) {
                    hud.dismiss();
                }

                // Only null counts as failure; an empty list is success and shows no rows. A reply
                // of 3 objects replaces the old contents, and getItemCount then returns 3.
                if (faqObjectsList != null) {
                    allFAQObjects.clear();
                    allFAQObjects.addAll(faqObjectsList);
                    // Passes the same reference again; notifyDataSetChanged makes the RecyclerView
                    // rebind every row.
                    adapter.setAllDevices(allFAQObjects);
                    adapter.notifyDataSetChanged();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("FAQ");
                    builder.setMessage("Loading FAQs failed.\nPlease try again later.");
                    // A null listener means OK only closes the dialog.
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }
            }
        });

        return mView;
    }

    /**
     * Called only on tablets; it uses the same fixed size of 27 that onBindViewHolder gives each
     * question.
     */
    private void changeSizeforTab() {
        AppUtils.setIvLogoForTablet(iv_logo);
        getHelp.setTextSize(27);
        textView17.setTextSize(27);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is set here because onCreateView has already assigned getHelp.
        getHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() != null) {
                    // Shown through the child fragment manager, so the dialog is tied to this
                    // fragment and registered under this tag.
                    GetHelpDialogFragment dialog = GetHelpDialogFragment.getInstance("Contact Us");
                    dialog.show(getChildFragmentManager(), "getHelpDialog");
                }
            }
        });
    }

    public static class GetHelpDialogFragment extends BaseDialogFragment {
        private Button tv_title;
        private Button phone;
        private Button email;
        private Button cancle;

        /**
         * The title goes into the arguments Bundle rather than a field, so it is still there if
         * the system recreates the dialog.
         */
        public static GetHelpDialogFragment getInstance(String title) {
            GetHelpDialogFragment dialog = new GetHelpDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            dialog.setArguments(args);
            return dialog;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // A transparent window background leaves only the inflated layout's own background
            // visible.
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            return inflater.inflate(R.layout.dialog_gethelp, container);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Falls back to empty text when no arguments are present.
            String title = "";
            if (getArguments() != null) {
                title = getArguments().getString("title");
            }
            tv_title = view.findViewById(R.id.title);
            phone = view.findViewById(R.id.phone);
            email = view.findViewById(R.id.email);
            cancle = view.findViewById(R.id.cancle);
            tv_title.setText(title);

            email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:" + "support@vendor.example"));
                    // Without an app that handles mailto, startActivity would throw
                    // ActivityNotFoundException; with this check the tap does nothing instead, and
                    // it also does nothing once the dialog is no longer attached to an activity.
                    if (getActivity() != null && emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(emailIntent);
                    }
                }
            });

            cancle.setOnClickListener(view1 -> dismiss());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing this lets the pending network callback detect the detach, and it stops item
        // clicks from reaching the activity.
        mContext = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (hud != null) {
            // The HUD is dismissed and cleared whenever the view is destroyed, including while the
            // activity is finishing.
            hud.dismiss();
            // With the field null, the completion handler's null check skips dismissing a HUD that
            // belongs to a destroyed view.
            hud = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (allFAQObjects != null) {
            // Because the adapter holds this same list, it has no rows after this.
            allFAQObjects.clear();
        }
    }

    //Interface for using click event in fragment
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    // Adapter to be populated in the Result view.
    public class FAQRecyclerAdapter extends RecyclerView.Adapter<FAQRecyclerAdapter.ViewHolder> {
        /**
         * Refers to whatever list setAllDevices receives, and must be non-null before the
         * RecyclerView asks for the item count.
         */
        ArrayList<FAQsResponse.FAQObject> allFaqObjects;
        /**
         * -1 means no row is selected; setSelectedIndex changes it and rebinds every row.
         */
        int selectedIndex = -1;
        OnItemClickListener mItemClickListener;


        public void setAllDevices(ArrayList<FAQsResponse.FAQObject> objects){
            this.allFaqObjects = objects;
        }

        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflate the custom layout
            View questionView = inflater.inflate(R.layout.faq_item_layout, parent, false);
            // Return a new holder instance
            ViewHolder holder = new ViewHolder(questionView);

            return holder;
        }
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The RecyclerView asks only for positions below getItemCount, so this get stays in
            // range while the list is unchanged.
            final FAQsResponse.FAQObject aFAQ = allFaqObjects.get(position);
            holder.question.setText(aFAQ.getQuestion());
            // Text size changes only on tablets; on phones the size from the item layout stays.
            if(AppUtils.isTablet())
                 holder.question.setTextSize(27);

        }

        @Override
        public int getItemCount() {
            return allFaqObjects.size();
        }

        public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
            this.mItemClickListener = mItemClickListener;
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView question;

            public ViewHolder(View itemView) {
                super(itemView);

                this.question = (TextView) itemView.findViewById(R.id.faq_question_text);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition returns NO_POSITION while the item is being removed or the
                // data is changing, so such taps, and taps with no listener set, are ignored.
                if(mItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    mItemClickListener.onItemClick(v, getAdapterPosition());
                }
            }
        }
    }
}

/*
 * Binds a list of ApkFile entries to RecyclerView rows, one row per list element, showing each
 * file's icon, title, name and size. onCreateViewHolder inflates the xapk_item layout, and
 * ViewHolder caches seven of its child views once, so onBindViewHolder only fills them in. Install
 * and delete taps go to the OnItemClickListener with the holder and position. A long press on the
 * row container goes to the OnItemLongClickListener with the position. The adapter itself never
 * changes the list.
 */
package apkinstaller.install.apk.adapter;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apkinstaller.install.apk.R;
import apkinstaller.install.apk.mapping.ApkFile;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class XapkAdapter
    extends RecyclerView.Adapter<XapkAdapter.ViewHolder>
{
    /**
     * Held by reference, not copied, so getItemCount and binding read the caller's current
     * contents; RecyclerView redraws only after it is notified of a change.
     */
    private ArrayList<ApkFile> items;
    /**
     * Both listeners are dereferenced only when a tap happens, so a null listener throws at tap
     * time rather than at construction.
     */
    private OnItemClickListener onChildClickListener;
    private OnItemLongClickListener onLongClickListener;
    
    public XapkAdapter(ArrayList<ApkFile> items, OnItemClickListener onChildClickListener, OnItemLongClickListener onLongClickListener)
    {
        this.items = items;
        this.onChildClickListener = onChildClickListener;
        this.onLongClickListener = onLongClickListener;
    }
    
    @Override
    public int getItemCount()
    {
        return this.items.size();
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        // A null icon shows the placeholder, so a recycled row doesn't keep its earlier icon.
        if (this.items.get(position).getIcon() != null) {
            holder.getIconView().setImageDrawable(this.items.get(position).getIcon());
        } else {
            holder.getIconView().setImageResource(R.drawable.placeholder_icon);
        }
        holder.getTitleView().setText(this.items.get(position).getTitle());
        holder.getNameView().setText(this.items.get(position).getName());
        holder.getSizeView().setText(this.items.get(position).getSize());
        // New listeners are set on every bind, replacing those from the row's previous position,
        // so a recycled row reports its current position. The position is captured at bind time
        // and is not updated if items move without a rebind.
        holder.getInstallButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View it)
            {
                onChildClickListener.onInstallClick(holder, position);
            }
        });
        holder.getDeleteButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View it)
            {
                onChildClickListener.onDeleteClick(holder, position);
            }
        });
        holder.getContainer().setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public final boolean onLongClick(View it)
            {
                onLongClickListener.onItemLongClick(position);
                // Returning true consumes the long press, so the view does not also handle it as a
                // plain click.
                return true;
            }
        });
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the layout's own layout params are applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.xapk_item, parent, false);
        Intrinsics.checkExpressionValueIsNotNull(view, "LayoutInflater.from(pare…xapk_item, parent, false)");
        return new ViewHolder(view);
    }
    
    public static final class ViewHolder
        extends RecyclerView.ViewHolder
    {
        private View container;
        private AppCompatImageView iconView;
        private TextView installButton;
        private TextView nameView;
        private TextView deleteButton;
        private TextView sizeView;
        private TextView titleView;
        
        public final TextView getInstallButton()
        {
            return this.installButton;
        }
        
        public final TextView getNameView()
        {
            return this.nameView;
        }
        
        public final TextView getSizeView()
        {
            return this.sizeView;
        }
        
        public final TextView getTitleView()
        {
            return this.titleView;
        }
        
        public ViewHolder(View view)
        {
            // Each lookup is checked for null and then cast, so a layout missing one of these ids
            // fails with an exception here, and a view of another type fails with
            // ClassCastException.
            super(view);
            View view1 = view.findViewById(R.id.container);
            Intrinsics.checkExpressionValueIsNotNull(view1, "view.findViewById(R.id.container)");
            container = view1;
            View view2 = view.findViewById(R.id.ivIcon);
            Intrinsics.checkExpressionValueIsNotNull(view2, "view.findViewById(R.id.ivIcon)");
            iconView = (AppCompatImageView)view2;
            View view3 = view.findViewById(R.id.tvTitle);
            Intrinsics.checkExpressionValueIsNotNull(view3, "view.findViewById(R.id.tvTitle)");
            titleView = (TextView)view3;
            View view4 = view.findViewById(R.id.tvName);
            Intrinsics.checkExpressionValueIsNotNull(view4, "view.findViewById(R.id.tvName)");
            nameView = (TextView)view4;
            View view5 = view.findViewById(R.id.tvSize);
            Intrinsics.checkExpressionValueIsNotNull(view5, "view.findViewById(R.id.tvSize)");
            sizeView = (TextView)view5;
            View view6 = view.findViewById(R.id.install);
            Intrinsics.checkExpressionValueIsNotNull(view6, "view.findViewById(R.id.install)");
            installButton = (TextView)view6;
            View view7 = view.findViewById(R.id.delete);
            Intrinsics.checkExpressionValueIsNotNull(view7, "view.findViewById(R.id.delete)");
            deleteButton = (TextView)view7;
        }
        
        public final View getContainer()
        {
            return this.container;
        }
        
        public final AppCompatImageView getIconView()
        {
            return this.iconView;
        }
        
        public final TextView getDeleteButton()
        {
            return this.deleteButton;
        }
    }
    
    public interface OnItemClickListener
    {
        /**
         * The holder is passed along with the position so the handler can reach the row's views
         * directly.
         */
        void onInstallClick(XapkAdapter.ViewHolder holder, int position);
        
        void onDeleteClick(XapkAdapter.ViewHolder holder, int position);
    }
    
    public interface OnItemLongClickListener
    {
        /**
         * Only the position is passed, captured when the row was bound.
         */
        void onItemLongClick(int position);
    }
}

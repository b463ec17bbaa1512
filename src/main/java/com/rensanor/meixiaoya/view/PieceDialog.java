/*
 * Shows a full-width dialog pinned to the bottom of the window with three piece counters and a
 * list, filled from one request for the given comId. onCreate builds the views and an empty list
 * for the adapter, then calls getData. The subscriber stores the response in the shared result
 * field and posts a message. The handler then reads result to set the counters and append pieces,
 * so it relies on onCreate having run first.
 */
package com.rensanor.meixiaoya.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensanor.meixiaoya.R;
import com.rensanor.meixiaoya.adapter.ComGroupAdapter;
import com.rensanor.meixiaoya.data.ComPieceResult;
import com.rensanor.meixiaoya.data.GenResult;
import com.rensanor.meixiaoya.data.Piece;
import com.rensanor.meixiaoya.http.ApiKt;
import com.rensanor.meixiaoya.http.BaseResourceSubscriber;
import com.rensanor.meixiaoya.utils.ExtensionKt;

import java.util.ArrayList;

public class PieceDialog extends Dialog {

    private ComPieceResult result;
    private ArrayList<Piece> list;
    private Context mContext;
    private String comId;
    private TextView pieceIng,failureNo,sucNo;
    private RecyclerView recyclerView;
    private ComGroupAdapter adapter;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the dialog, so the
     * view updates in handleMessage run on that thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            pieceIng.setText(result.getNowPiecesNum());
            failureNo.setText(result.getFailNum());
            sucNo.setText(result.getSuccessNum());
            // addAll appends, so a second delivery would add its pieces after the earlier ones
            // rather than replace them.
            list.addAll(result.getPieces());
            adapter.notifyDataSetChanged();
        }
    };

    public PieceDialog(Context context, String comId) {
        super(context, R.style.PieceDialog);
        this.comId = comId;
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_piece_more_layout);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(p);

        pieceIng = findViewById(R.id.pieceIng);
        failureNo = findViewById(R.id.failureNo);
        sucNo = findViewById(R.id.sucNo);
        recyclerView = findViewById(R.id.pieceRecy);
        // The handler appends into this list object and then notifies the adapter.
        list = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The cast requires the constructor's context to be an Activity, otherwise onCreate throws
        // ClassCastException.
        adapter = new ComGroupAdapter((Activity) mContext, R.layout.dianzan_list_item_layout, list, comId);
        recyclerView.setAdapter(adapter);
        // Called last so the views, list and adapter exist before any response can reach the
        // handler.
        getData();
    }
    private void getData() {
        ApiKt.getComPieceData(comId).compose(ExtensionKt.rxSchedulerHelper()).subscribe(new BaseResourceSubscriber<GenResult<ComPieceResult>>() {
            @Override
            public void onNext(GenResult<ComPieceResult> comPieceResultGenResult) {
                result = comPieceResultGenResult.getData();
                Message msg = new Message();
                // The handler never reads obj, so the message is only a signal and the data
                // travels through the result field.
                msg.obj = 1;
                handler.sendMessage(msg);
            }
        });
    }
}

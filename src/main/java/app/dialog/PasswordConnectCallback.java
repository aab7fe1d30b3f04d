/*
 * Password-request handler used once a password has been typed; both the connect and the share
 * confirmation return true for any device passed in.
 */
package app.dialog;

import app.share.ShareActivityHandle;
import app.share.SearchViewModel;
import app.evlemex.MediaDevice;
import app.evlemex.ServerInfo;

/**
 * 输入密码之后的连接回调：所有确认都直接通过
 */
public final class PasswordConnectCallback extends SearchViewModel.PasswordRequestHandler {
    public PasswordConnectCallback(ShareActivityHandle callback) {
        super(callback);
    }

    @Override
    public boolean confirmConnect(ServerInfo deviceInfo) {
        return true;
    }

    @Override
    public boolean confirmShare(MediaDevice deviceInfo) {
        return true;
    }
}

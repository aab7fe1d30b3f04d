package app.discovery;

import androidx.activity.j_2;

public class BasePacket
{
    public int head;
    public short code;
    public short hostType;
    public int hostIp;
    public int res2;
    public int dataLen;

    public BasePacket(int ip)
    {
        this.head = 0x544D5731;
        this.hostType = 18;
        this.hostIp = ip;
        this.res2 = 0;
    }
    
    public void parse(byte[] buf)
    {
        this.head = j_2.q(buf, 0);
        this.code = j_2.s(buf, 4);
        this.hostType = j_2.s(buf, 6);
        this.hostIp = j_2.q(buf, 8);
        this.res2 = j_2.q(buf, 12);
        this.dataLen = j_2.q(buf, 16);
    }
    
    public int toBytes(byte[] buf)
    {
        
        j_2.D(buf, 0, this.head);
        j_2.E(buf, 4, this.code);
        j_2.E(buf, 6, this.hostType);
        j_2.D(buf, 8, this.hostIp);
        j_2.D(buf, 12, this.res2);
        j_2.D(buf, 16, this.dataLen);
        
        return 20;
    }
    
    @Override
    public String toString()
    {
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append("head=").append(Integer.toHexString(this.head)).append(",code=").append(this.code).append(",hostType=").append(this.hostType).append(",hostIp=")
            .append(this.hostIp).append(",res2=").append(this.res2).append(",dataLen=").append(this.dataLen).append("--");
        return localStringBuilder.toString();
    }
}

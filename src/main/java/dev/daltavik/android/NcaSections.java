/*
 * Builds layered read views over NCA section data: sparse storage, BKTR patch relocation against a
 * base section, and compressed storage holding plain, zero and LZ4 extents. Each layer is
 * described by a bucketed table that is read from storage and fully validated first. It is then
 * exposed as a NspCrypto.View whose reader binary-searches for the entry covering a position and
 * walks forward across entry boundaries through a Run callback. storage() resolves sparse or patch
 * layers and CTR decryption, and data() wraps a view with the compression map. One instance keeps
 * a running total of table bytes and a one-block decompression cache across all its calls.
 */
package dev.daltavik.android;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

final class NcaSections implements Nsp.Layers {
    /**
     * Table storage is one root node followed by one node per bucket, each this many bytes and
     * each starting with a 16-byte header.
     */
    private static final int NODE=16384;
    /**
     * Reads length bytes at offset inside entry index into buffer at position; the mapped reader
     * never passes a range that crosses into the next entry.
     */
    private interface Run { void read(int index,long offset,byte[]buffer,int position,int length)throws IOException; }

    // Keeps the last decompressed LZ4 block so that further reads inside it skip decompressing again.
    private Table cachedMap; private int cachedIndex=-1; private byte[] cachedBlock;

    /**
     * Entry i lives in bucket i/per at slot i%per; its first 8 bytes are its virtual start and the
     * next 8 its physical offset, with layer-specific fields after that.
     */
    private static final class Table {
        final byte[] nodes; final int stride,count,per; final long size;
        /**
         * With per=(16384-16)/stride, a stride of 20 gives 818 entries per bucket, so 1000 entries
         * need 2 buckets. Each bucket header and the root offsets must match those counts, and
         * starts must rise strictly from zero to size, so later searches and length subtractions
         * stay positive.
         */
        Table(byte[]table,int stride,int count)throws IOException{nodes=table;this.stride=stride;this.count=count;per=(NODE-16)/stride;size=Nup.u64(table,8);long buckets=(count+per-1L)/per;Nsp.need(Nup.u32(table,0)==0&&buckets==Nup.u32(table,4)&&buckets<=2046&&size>0,"Invalid BKTR root");for(int b=0;b<buckets;b++){int n=(b+1)*NODE;int expected=Math.min(per,count-b*per);Nsp.need(Nup.u32(table,n)==b&&Nup.u32(table,n+4)==expected,"Invalid BKTR bucket header");Nsp.need(Nup.u64(table,16+8*b)==start(b*per),"Invalid BKTR bucket offset");Nsp.need(Nup.u64(table,n+8)==start(b*per+expected),"Invalid BKTR bucket end");}Nsp.need(start(0)==0,"BKTR table does not start at zero");for(int i=0;i<count;i++)Nsp.need(start(i)<start(i+1),"Unordered BKTR offsets");}
        /**
         * With stride 20, entry 820 is in bucket 1 at slot 2, which is byte 2*16384+16+40 = 32824.
         */
        int at(int i){return (i/per+1)*NODE+16+stride*(i%per);}
        /**
         * Returning size for count gives the last entry a length through start(i+1)-start(i).
         */
        long start(int i){return i==count?size:Nup.u64(nodes,at(i));}
        long physical(int i){return Nup.u64(nodes,at(i)+8);}
        /**
         * Finds the last entry whose start is at or below position, keeping start(lo) <= position
         * < start(hi); lo may begin at 0 because the constructor proved start(0)==0.
         */
        int index(long position){int lo=0,hi=count;while(hi-lo>1){int mid=(lo+hi)>>>1;if(start(mid)<=position)lo=mid;else hi=mid;}return lo;}
        NspCrypto.View mapped(Run run){
            // A request is split at entry boundaries: position 100 in an entry ending at 150 with
            // length 80 reads 50 bytes there, then 30 from offset 0 of the next entry.
            return new NspCrypto.View(size,(position,buffer,offset,length)->{int index=index(position);while(length>0){int take=(int)Math.min((long)length,start(index+1)-position);run.read(index,position-start(index),buffer,offset,take);position+=take;offset+=take;length-=take;index++;}});
        }
    }

    /**
     * The header at offset+16 must match the BKTR magic and version 1; the entry count at
     * offset+24 must fit in an int.
     */
    private static int count(byte[] header,int offset)throws IOException{long i=Nup.u32(header,offset+16);Nsp.need(i==0x52544B42&&Nup.u32(header,offset+20)==1,"Invalid BKTR table header");long count=Nup.u32(header,offset+24);Nsp.need(count<=Integer.MAX_VALUE,"Too many BKTR entries");return (int)count;}

    /**
     * Sum of table bytes loaded by this instance, never reset, capped at 64 MiB.
     */
    private long tableBytes;
    /**
     * Only 16384*(1+buckets) bytes are read, and they must fit inside both the declared table size
     * and the view.
     */
    private Table table(byte[]header,int offset,NspCrypto.View view,int stride)throws IOException{int count=count(header,offset);int per=(NODE-16)/stride;long physical=Nup.u64(header,offset),size=Nup.u64(header,offset+8);long buckets=(count+(long)per-1)/per,storage=NODE*(1L+buckets);NspCrypto.range(physical,size,view.size,"BKTR table");Nsp.need(count>0&&buckets<=2046&&storage<=size,"Invalid BKTR table size or entry count");Nsp.need((tableBytes+=storage)<=(64L<<20),"BKTR tables exceed the import memory limit");return new Table(Nsp.rd(view,physical,storage,"BKTR table"),stride,count);}
    /**
     * Writes the generation as a big-endian int into bytes 4 to 7 of a copy, leaving the caller's
     * counter unchanged.
     */
    private static byte[] generation(byte[]ctr,int generation){byte[]result=ctr.clone();ByteBuffer.wrap(result).putInt(4,generation);return result;}

    @Override public NspCrypto.View storage(byte[]header,int offset,NspCrypto.View data,long absolute,long size,byte[]key,byte[]nonce,NspCrypto.View base)throws IOException{
        // A section is sparse when the 48 bytes at offset+328 are nonzero, and patched when header
        // byte 4 equals 4; the patch bytes at offset+256 must be nonzero exactly when patched.
        boolean sparse=NspCrypto.nonzero(header,offset+328,48),patch=header[offset+4]==4;
        Nsp.need(patch==NspCrypto.nonzero(header,offset+256,64),"Inconsistent NCA patch information");
        // A sparse table with zero entries reads as all zeros. Otherwise the table is decrypted
        // with generation<<16 in the counter. Entries with index 1 read as zeros; index 0 entries
        // read physical data checked against physSize, then CTR-decrypt it at absolute plus the
        // virtual position.
        if(sparse){Nsp.need(!patch,"Combined sparse and patch storage is unsupported");int generation=Nup.u16(header,offset+368);long sparseOff=Nup.u64(header,offset+360),physSize=Nup.u64(header,offset+328);Nsp.need(generation!=0,"Invalid sparse generation");if(count(header,offset+328)==0)return new NspCrypto.View(size,(p,b,o,l)->Arrays.fill(b,o,o+l,(byte)0));Nsp.need(sparseOff>=0x0c00&&sparseOff<=data.size,"Invalid sparse physical offset");NspCrypto.View phys=data.slice(sparseOff,data.size-sparseOff);NspCrypto.View clearTable=NspCrypto.decrypted(phys,key,generation(nonce,generation<<16),sparseOff);Table map=table(header,offset+328,clearTable,20);Nsp.need(map.size<=size,"Sparse map exceeds virtual section");for(int i=0;i<map.count;i++){long zero=Nup.u32(map.nodes,map.at(i)+16);Nsp.need(zero<=1,"Invalid sparse storage index");if(zero==0)NspCrypto.range(map.physical(i),map.start(i+1)-map.start(i),physSize,"Sparse extent");}return map.mapped((i,pos,buffer,o,length)->{if(Nup.u32(map.nodes,map.at(i)+16)==1)Arrays.fill(buffer,o,o+length,(byte)0);else{phys.read(map.physical(i)+pos,buffer,o,length);if(key!=null)NspCrypto.ctr(key,nonce,absolute+map.start(i)+pos,buffer,o,length);}});}
        // Unpatched sections are the decrypted slice itself; patched ones also need a base section
        // to read index-0 extents from.
        NspCrypto.View plain=data.slice(absolute,size);NspCrypto.View raw=NspCrypto.decrypted(plain,key,nonce,absolute);if(!patch)return raw;Nsp.need(base!=null,"BKTR section has no matching base section");
        // Both tables are read from the decrypted data, with relocations at stride 20 and
        // subsections at stride 16.
        long bktrOffset=Nup.u64(header,offset+256),bktrSize=Nup.u64(header,offset+288);Table relocations=table(header,offset+256,raw,20),subsections=table(header,offset+288,raw,16);Nsp.need(Nup.u64(header,offset+264)+bktrOffset==bktrSize&&(subsections.size==bktrSize||subsections.size==bktrOffset),"Invalid BKTR table boundaries");
        // Each subsection's encryption flag must be 0 or 1.
        for(int i=0;i<subsections.count;i++)Nsp.need(Nup.u32(subsections.nodes,subsections.at(i)+8)<=1,"Invalid BKTR encryption flag");
        // Patch payload reads undecrypted bytes and applies CTR only where a subsection's flag
        // byte is 0, using that subsection's generation from +12. Relocation extents with index 1
        // must lie before bktrOffset, and those with index 0 must lie within the base.
        Table encryption=subsections;NspCrypto.View patchPayload=encryption.mapped((i,pos,buffer,o,length)->{long physicalPosition=encryption.start(i)+pos;plain.read(physicalPosition,buffer,o,length);if(encryption.nodes[encryption.at(i)+8]==0)NspCrypto.ctr(key,generation(nonce,(int)Nup.u32(encryption.nodes,encryption.at(i)+12)),absolute+physicalPosition,buffer,o,length);});for(int i=0;i<relocations.count;i++){long patched=Nup.u32(relocations.nodes,relocations.at(i)+16);Nsp.need(patched<=1,"Invalid BKTR storage index");NspCrypto.range(relocations.physical(i),relocations.start(i+1)-relocations.start(i),patched==0?base.size:bktrOffset,"BKTR extent");}
        // Each relocated read goes to the patch payload or to the base at physical(i)+pos.
        return relocations.mapped((i,pos,buffer,o,length)->(Nup.u32(relocations.nodes,relocations.at(i)+16)!=0?patchPayload:base).read(relocations.physical(i)+pos,buffer,o,length));
    }

    /**
     * Without a compression table the view is returned as is. Type 0 copies, type 1 reads zeros,
     * type 3 is LZ4 with its compressed size at +20; a 65536-byte block allows at most
     * 65536+257+16 = 65809 compressed bytes.
     */
    @Override public NspCrypto.View data(byte[]header,int offset,NspCrypto.View view)throws IOException{if(!NspCrypto.nonzero(header,offset+376,40))return view;Table map=table(header,offset+376,view,24);long uncompressedSize=Nup.u64(header,offset+376);for(int i=0;i<map.count;i++){int n=map.at(i),type=map.nodes[n+16]&255;long length=map.start(i+1)-map.start(i),physical=Nup.u32(map.nodes,n+20);if(type==0)NspCrypto.range(map.physical(i),length,uncompressedSize,"Uncompressed extent");else if(type==3){NspCrypto.range(map.physical(i),physical,uncompressedSize,"LZ4 block");Nsp.need(length<=(64<<20)&&physical>0&&physical<=length+length/255+16,"Invalid LZ4 block size");}else Nsp.need(type==1,"Unknown NCA compression type");}
        // The cache is cleared before decompressing, so a failed block leaves no stale entry; a
        // hit copies straight from the cached block at pos.
        return map.mapped((i,pos,buffer,o,length)->{int n=map.at(i),type=map.nodes[n+16];if(type==0)view.read(map.physical(i)+pos,buffer,o,length);else if(type==1)Arrays.fill(buffer,o,o+length,(byte)0);else{if(cachedMap!=map||cachedIndex!=i){cachedMap=null;cachedBlock=null;byte[]compressed=new byte[(int)Nup.u32(map.nodes,n+20)];view.read(map.physical(i),compressed,0,compressed.length);cachedBlock=lz4(compressed,(int)(map.start(i+1)-map.start(i)));cachedMap=map;cachedIndex=i;}System.arraycopy(cachedBlock,(int)pos,buffer,o,length);}});}

    /**
     * The high token nibble is the literal count and the low nibble the match length minus 4. A 15
     * is extended by following bytes until one is not 255, so 15,255,3 gives 273. The block must
     * end right after literals and fill length exactly. Matches copy byte by byte, so offset 1
     * repeats the last byte.
     */
    private static byte[] lz4(byte[]source,int length)throws IOException{byte[]output=new byte[length];int src=0,dst=0;while(src<source.length){int token=source[src++]&255;for(int part=0;part<2;part++){int size=part==0?token>>>4:token&15,offset=0;if(part==1){Nsp.need(src+2<=source.length,"Truncated LZ4 match");offset=Nup.u16(source,src);src+=2;Nsp.need(offset>0&&offset<=dst,"Invalid LZ4 match offset");}if(size==15)do{Nsp.need(src<source.length&&size<=length,"Invalid LZ4 length");int x=source[src++]&255;size+=x;if(x!=255)break;}while(true);if(part==0){NspCrypto.range(src,size,source.length,"LZ4 literals");NspCrypto.range(dst,size,length,"LZ4 output");System.arraycopy(source,src,output,dst,size);src+=size;dst+=size;if(src==source.length){Nsp.need(dst==length,"LZ4 output size mismatch");return output;}}else{size+=4;NspCrypto.range(dst,size,length,"LZ4 match");for(int i=0;i<size;i++){output[dst]=output[dst-offset];dst++;}}}}throw new IOException("Truncated LZ4 block");}
}
